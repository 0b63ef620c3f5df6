/*
 * Fetches text by id and draws it with a chosen font. get fills one of five rotating scratch
 * buffers, and drawString and drawBuffer draw through FontMetrics. wrapText splits text into line
 * data in lineEnds, which drawWrapped then draws. For composing text, nextBuffer selects one of
 * twelve buffers, and appendTemp, append and appendInt all write to the buffer it last returned.
 * fonts and lineEnds must be assigned before use.
 */
package unnamed;

public final class StringTable implements ResourceTable, TextConstants {
    public TextBuffer text;
    public Object[] fonts;
    public short[] lineEnds;

    private TextBuffer[] tempBuffers;
    private int          bufferIndex;
    private TextBuffer[] buffers;
    private int          bufferPos;
    private TextBuffer   currentBuffer;

    public StringTable() {
        if (tempBuffers == null) {
            // Five scratch buffers used in turn by get; a returned buffer is overwritten
            // five calls later.
            tempBuffers = new TextBuffer[5];
            for (int i = 0; i < 5; i++) {
                tempBuffers[i] = new TextBuffer();
            }
        }
        buffers = new TextBuffer[12];
        for (int i = 0; i < 12; i++) {
            buffers[i] = new TextBuffer(500);
        }
    }

    public final void drawString(int length, int font, int x, int y, int alignment) {
        // A length of -1 or 1 draws nothing, and 13 is drawn 15 pixels higher.
        if (length == -1) {
            return;
        }
        if (length == 1) {
            return;
        }
        if (length == 13) {
            y -= 15;
        }
        TextBuffer temp = get(length);
        MenuText.setFont(fonts[font]);
        drawBuffer(temp, font, x, y, alignment);
    }

    public final void drawBuffer(TextBuffer buffer, int font, int x, int y, int alignment) {
        if (buffer == null) {
            return;
        }
        MenuText.setFont(fonts[font]);
        if ((alignment & 2) != 0) {
            // Subtraction binds before the shift: with height 20 and gap 4, y moves up (20 - 4) >>
            // 1 = 8 to centre the line.
            y -= MenuText.getHeight() - MenuText.getLineGap() >> 1;
            alignment &= ~2;
        }
        // Index 0 draws with the secondary font and every other index with the primary; the fonts
        // entry only sets MenuText metrics.
        switch (font) {
        case 0:
            FontMetrics.drawString(GameModel.graphics, buffer.toString(), GameModel.fontRenderer.secondaryFont, x, y, alignment);
            break;
        case 1:
            FontMetrics.drawString(GameModel.graphics, buffer.toString(), GameModel.fontRenderer.primaryFont, x, y, alignment);
            break;
        case 2:
            FontMetrics.drawString(GameModel.graphics, buffer.toString(), GameModel.fontRenderer.primaryFont, x, y, alignment);
            break;
        case 3:
            FontMetrics.drawString(GameModel.graphics, buffer.toString(), GameModel.fontRenderer.primaryFont, x, y, alignment);
            break;
        default:
            FontMetrics.drawString(GameModel.graphics, buffer.toString(), GameModel.fontRenderer.primaryFont, x, y, alignment);
            break;
        }
    }

    public final int getFontHeight(int fontIndex) {
        MenuText.setFont(fonts[fontIndex]);
        return MenuText.getHeight();
    }

    public final TextBuffer get(int length) {
        // A negative length returns a fresh empty buffer and leaves the scratch ring untouched.
        if (length >= 0) {
            TextBuffer temp = tempBuffers[bufferIndex];
            bufferIndex = (bufferIndex + 1) % 5;
            // Lengths 0 and 1 are read from MenuText.getStringTable(); larger values use the other
            // getText overload.
            if (length <= 1) {
                return MenuText.getText(MenuText.getStringTable(), length, temp);
            } else {
                return MenuText.getText(length, temp);
            }
        } else {
            return new TextBuffer("");
        }
    }

    public final int measureWidth(TextBuffer text, int fontIndex) {
        MenuText.setFont(fonts[fontIndex]);
        return MenuText.stringWidth(text);
    }

    public final TextBuffer nextBuffer() {
        int pos = (bufferPos + 1);
        if (pos >= 12) {
            pos = 0;
        }
        currentBuffer = buffers[pos];
        // The buffer is emptied here and comes round again after twelve calls, so callers must not
        // hold it longer.
        currentBuffer.setLength(0);
        bufferPos = pos;
        return currentBuffer;
    }

    public final void appendTemp(int length) {
        // nextBuffer must have been called first; until then currentBuffer is null.
        currentBuffer.append(get(length));
    }

    public final void append(TextBuffer text) {
        currentBuffer.append(text);
    }

    public final void appendInt(int value) {
        TextBuffer tb;
        int len = (tb = currentBuffer).length(); //Text length
        // Zero is special-cased because the digit loop writes nothing when every digit is zero.
        if (value == 0) {
            tb.setLength(len + 1);
            tb.setCharAt(len, '0');
            return;
        }
        if (value < 0) {
            tb.setLength(len + 1);
            tb.setCharAt(len++, '-');
            value = -value;
        }
        int divisor = 1000000000;
        boolean hasDigit = false;
        while (divisor > 0) {
            int digit;
            // Leading zeros are skipped until the first non-zero digit: -305 writes '-', then 3 at
            // divisor 100, 0 at 10 and 5 at 1.
            if ((digit = value / divisor) != 0 || hasDigit) {
                hasDigit = true;
                tb.setLength(len + 1);
                tb.setCharAt(len++, (char)(digit + 48));
            }
            value -= digit * divisor;
            divisor /= 10;
        }
    }

    public final int wrapText(TextBuffer text, int font, int width) {
        MenuText.setFont(fonts[font]);
        this.text = text.copy();
        // lineEnds must already be assigned; drawWrapped reads its slot 0 as the line count and
        // the entries after it as per-line data.
        GameModel.fontRenderer.wrapLines(this.text.toString(), lineEnds, width, (short)124);
        // Slot 0 holds the line count, which wrapLines fills.
        return lineEnds[0];
    }

    public final void drawWrapped(int font, int x, int y, int alignment, int startLine, int lineCount) {
        MenuText.setFont(fonts[font]);
        if ((alignment & 2) != 0) {
            // With 3 lines, height 20 and gap 4, y moves up (3 × 24) >> 1 = 36; bit 2 is known to
            // be set, so XOR clears it.
            y -= (lineCount * (MenuText.getHeight() + MenuText.getLineGap())) >> 1;
            alignment ^= 2;
        }
        // Clamps to the remaining lines: with 10 lines, startLine 8 and lineCount 5, 2 lines are
        // drawn starting at entry 9.
        int line = Math.min(lineEnds[0] - startLine, lineCount);
        GameModel.fontRenderer.drawLines(GameModel.graphics, text.toString(), GameModel.fontRenderer.primaryFont, lineEnds, startLine + 1, line, x, y, alignment);
    }
}
