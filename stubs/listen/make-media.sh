#!/bin/sh
# Stand-in of the radio, podcast and audiobook sites: makes the small media files in media/ (tones) that the
# catalogues point at. Needs ffmpeg; the files are committed, so only rerun to change them.
# live.aac = ADTS AAC that the radio streams loop; voz.mp3 = the podcast episodes and audiobook chapters.
set -e
cd "$(dirname "$0")/media"
ffmpeg -v error -y -f lavfi -i "sine=frequency=523:duration=2" -ac 1 -ar 44100 -c:a aac -b:a 48k -f adts live.aac
ffmpeg -v error -y -f lavfi -i "sine=frequency=392:duration=2" -ac 1 -ar 22050 -c:a libmp3lame -b:a 32k voz.mp3
