#!/bin/sh
# Builds the game, starts the picture service stand-in (stubs/PictureService.java) on this
# machine, then MicroEmulator's window with the game; the stand-in stops when the window closes.
set -e
cd "$(dirname "$0")"
PORT="${PICTURE_PORT:-8765}"
mvn -q -B package -DskipTests
java stubs/PictureService.java "$PORT" &
SERVICE=$!
trap 'kill $SERVICE' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -jar "$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar" target/puzzle.jar
