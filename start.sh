#!/bin/bash
# Starts the app on its host here (Robolectric): bash start.sh [Activity|-] [intent-data|-] [step...]
#   bash start.sh                                  the launcher (MainActivity)
#   bash start.sh AccountActivity 'lorvevo://tv-login?code=ABC123'
#   bash start.sh - - 'click:Já tenho conta' 'type:voce@=ana@exemplo.com' 'click:Entrar#3'
# Steps: click:TEXT[#n], long:TEXT[#n], type:HINT=VALUE, key:NAME, wait:MS, show; {code:EMAIL} stands for the
# last code that the stand-in account server e-mailed to EMAIL. START_QUALIFIERS=w960dp-h540dp-land-television
# starts it as a TV.
# The account server is the loopback stand-in stubs/java/stubs/AccountServer (see README),
# unless ORBIT_API_BASE_URL is set.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/start.classpath -Dmdep.includeScope=test
java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Dstart.qualifiers="${START_QUALIFIERS:-w400dp-h800dp}" \
    -cp "target/test-classes:target/classes:$(cat target/start.classpath)" start.StartApp "$@"
