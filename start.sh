#!/bin/sh
# Starts the example single-player game: ./start.sh [gameDir] (default: example), from the repository root,
# after the build: mvn -B -q -f stubs/pom.xml install && mvn -B -q package -DskipTests
exec java -javaagent:stubs/target/stubs.jar -cp "target/classes:$(cat target/classpath.txt)" net.minecraft.client.main.Main --gameDir "${1:-example}"
