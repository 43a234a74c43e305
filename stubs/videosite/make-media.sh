#!/bin/sh
# Stand-in of the video site: makes the media files in media/ (40 s tones: the 128 kbps audio is over the
# app's 512 KB parallel download) that the catalogue's streams point at. Needs ffmpeg; the files are
# committed, so only rerun to change them.
# Names: <key>-<kbps>k.<m4a|webm> = audio only; <key>-<height>p.mp4 = video with sound (H.264 + AAC).
set -e
cd "$(dirname "$0")/media"
for t in la:440 mi:330; do
  key=tono-${t%%:*}; hz=${t##*:}
  src="sine=frequency=$hz:duration=40"
  ffmpeg -v error -y -f lavfi -i "$src" -ac 1 -c:a aac -b:a 48k "$key-48k.m4a"
  ffmpeg -v error -y -f lavfi -i "$src" -ac 1 -c:a aac -b:a 128k "$key-128k.m4a"
  ffmpeg -v error -y -f lavfi -i "$src" -ac 1 -c:a libopus -b:a 160k "$key-160k.webm"
  ffmpeg -v error -y -f lavfi -i "color=c=0x4a148c:s=640x360:d=40:r=10" -f lavfi -i "$src" \
    -c:v libx264 -profile:v baseline -pix_fmt yuv420p -c:a aac -b:a 64k -ac 1 -shortest "$key-360p.mp4"
  ffmpeg -v error -y -f lavfi -i "color=c=0x4a148c:s=1280x720:d=40:r=10" -f lavfi -i "$src" \
    -c:v libx264 -profile:v baseline -pix_fmt yuv420p -c:a aac -b:a 64k -ac 1 -shortest "$key-720p.mp4"
done
