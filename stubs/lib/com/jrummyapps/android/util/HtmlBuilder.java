// Replacement for HtmlBuilder (com.jrummyapps:html-builder, not served here): builds HTML text for the tags
// the app uses; toString() gives the text for Html.fromHtml.
package com.jrummyapps.android.util;

public class HtmlBuilder {
    private final StringBuilder html = new StringBuilder();

    public Font font() {
        return new Font(this);
    }

    public HtmlBuilder u() {
        html.append("<u>");
        return this;
    }

    public HtmlBuilder append(String text) {
        html.append(text);
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    /** A font tag, written out with its attributes and text when it is closed. */
    public static class Font {
        private final HtmlBuilder builder;
        private String attributes = "";
        private String text = "";

        Font(HtmlBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            attributes += String.format(" color=\"#%06X\"", color & 0xFFFFFF);
            return this;
        }

        public Font text(String text) {
            this.text += text;
            return this;
        }

        public HtmlBuilder close() {
            return builder.append("<font" + attributes + ">" + text + "</font>");
        }
    }
}
