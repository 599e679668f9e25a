/*
 * Stand-in for the framework's code block: runs a piece of code, in a transaction of its own when
 * asked (the running transaction of the thread waits until it ends).
 */
package com.zoho.mickey.api;

import com.adventnet.persistence.TransactionManager;

public class CodeBlock {
    public interface Code {
        void run() throws Exception;
    }

    private boolean newTransaction;

    public static CodeBlock newBlock() {
        return new CodeBlock();
    }

    public CodeBlock withNewTransaction() {
        newTransaction = true;
        return this;
    }

    public void execute(Code code) throws Exception {
        if (!newTransaction) {
            code.run();
            return;
        }
        TransactionManager tm = TransactionManager.INSTANCE;
        Object suspended = tm.suspend();
        tm.begin();
        try {
            code.run();
            tm.commit();
        } catch (Exception e) {
            tm.rollback();
            throw e;
        } finally {
            tm.resume(suspended);
        }
    }
}
