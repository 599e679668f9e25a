#!/bin/sh
# Runs an SMTP server on loopback port 3025 (GreenMail), where the server's mail settings
# (Ptrx_MailSettings) point by default; received mails are listed by its web API on port 8089
# (e.g. http://localhost:8089/api/user/<address>/messages/INBOX).
set -e
JAR="$HOME/.m2/repository/com/icegreen/greenmail-standalone/2.1.3/greenmail-standalone-2.1.3.jar"
[ -f "$JAR" ] || mvn -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:2.1.3
exec java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=3025 -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=8089 -Dgreenmail.auth.disabled -jar "$JAR"
