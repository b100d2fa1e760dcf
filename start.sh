#!/usr/bin/env bash
# Starts the launcher (target/launcher.jar, built by mvn package) with the stand-ins of stubs/:
# client.jar and runtime.zip are made under target/stubs/www and served on localhost:${PORT:-8765}.
set -eu
cd "$(dirname "$0")"
port=${PORT:-8765}
www=target/stubs/www
if [ ! -f $www/client.jar ]
then
	mkdir -p $www target/stubs/classes
	javac -d target/stubs/classes stubs/Client.java
	jar cfe $www/client.jar Client -C target/stubs/classes Client.class
	jar cfM $www/runtime.zip -C stubs jdk-17.0.12
fi
java stubs/FileServer.java $port $www &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null
do
	sleep 0.2
done
java -DupdateURL=http://localhost:$port/client.jar -DruntimeURL=http://localhost:$port/runtime.zip -jar target/launcher.jar
