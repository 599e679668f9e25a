package com.adventnet.passtrix.security;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity of a parsed document to nothing, so that parsing reads no other
 * file or URL.
 */
public class EntityResolverImpl implements EntityResolver {
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
