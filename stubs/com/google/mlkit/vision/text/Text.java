// Stand-in for ML Kit's recognised Text (Android-only): the whole text, its blocks (paragraphs)
// and each block's lines, as the stand-in TextRecognizer reads them with tesseract.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

public class Text {
    private final List<TextBlock> textBlocks;

    Text(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    public String getText() {
        List<String> blocks = new ArrayList<>();
        for (TextBlock block : textBlocks) blocks.add(block.getText());
        return String.join("\n", blocks);
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        public String getText() {
            List<String> texts = new ArrayList<>();
            for (Line line : lines) texts.add(line.getText());
            return String.join("\n", texts);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    /**
     * Lines carry only text; ML Kit's also give boxes, corner points and elements.
     */
    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
