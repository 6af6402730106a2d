#!/bin/sh
# STAND-IN media server: the remote feeds and audio files that the app's data names can't be
# had here, so this serves the static files of stubs/media on http://localhost:8765/ (python3).
cd "$(dirname "$0")/media" && exec python3 -m http.server 8765 --bind 127.0.0.1
