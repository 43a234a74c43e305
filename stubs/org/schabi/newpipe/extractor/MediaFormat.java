// Stand-in for NewPipe Extractor's MediaFormat: the formats the stand-in video site serves (named as it names them).
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    M4A, WEBMA_OPUS, MPEG_4
}
