#!/usr/bin/env bash
# Starts the stand-ins in run/ at the top of the project: the AI and Discord stand-in in the
# background, then the console server with the plugin, which reads what you type.
# Usage: bash stubs/start.sh [OLLAMA|GEMINI|OPENAI] [SQLITE|MYSQL]
set -e
cd "$(dirname "$0")/.."
[ -f plugin/target/AI-Moderator.jar ] || mvn -q -B verify -DskipTests
dir=run/plugins/AI-Moderator
mkdir -p "$dir"
for f in ai.yml config.yml; do [ -f "$dir/$f" ] || cp "src/main/resources/$f" "$dir/"; done
# Point the plugin's settings at the stand-ins.
sed -i -e "s/^provider: .*/provider: ${1:-OLLAMA}/" -e "s#https://generativelanguage.googleapis.com#http://localhost:11434#" \
    -e "s/api-key: ''/api-key: 'stand-in'/" "$dir/ai.yml"
sed -i -e "s/^  type: .*/  type: ${2:-SQLITE}/" -e "s/enabled: false/enabled: true/" \
    -e "s#webhook-url: ''#webhook-url: 'http://localhost:11434/api/webhooks/1/stand-in'#" "$dir/config.yml"
[ "${2:-}" = MYSQL ] && sed -i -e "s/username: .*/username: aimod/" -e "s/password: .*/password: aimod/" "$dir/config.yml"
jvm=(-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=run/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit
     -cp "stubs/target/stubs.jar:stubs/target/lib/*")
java "${jvm[@]}" standin.AIStandIn &
trap 'kill $!' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/11434) 2>/dev/null; do sleep 0.3; done
java "${jvm[@]}" standin.ConsoleServer plugin/target/AI-Moderator.jar run
