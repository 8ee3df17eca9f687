/*
 * Holds stream details tied to a parser; every text field starts empty and the count starts at
 * zero.
 */
package com.mivorio.dev137436.app239381;

final class StreamInfo {
    final StreamInfoParser parser;
    String title;
    String description;
    String url;
    String imageUrl;
    String homepage;
    String genre;
    int count;

    private StreamInfo(StreamInfoParser parser) {
        this.parser = parser;
        title = "";
        description = "";
        url = "";
        imageUrl = "";
        homepage = "";
        genre = "";
        count = 0;
    }

    /**
     * Ignores its byte argument and delegates to the private constructor.
     */
    StreamInfo(StreamInfoParser parser, byte unused) {
        this(parser);
    }
}
