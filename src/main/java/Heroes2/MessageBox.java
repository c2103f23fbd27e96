/*
 * Shows a dialogue box: it loads text from message resources, draws a frame of 12-pixel tiles, and
 * reveals the text one character at a time, with inline control codes for new lines, colours,
 * icons and a sliding portrait. init() must run first, because it stores the display, image bank,
 * input and script renderer in static fields that the static drawFrame() and drawPortrait() also
 * use, and it leaves the box closed. openText() or openMessage() then opens the box. update()
 * turns keys and the timeout into flag bits, and draw() acts on those bits to reveal text, turn
 * pages and finally call close().
 */
package Heroes2;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import sony20.ByteReader;
import sony20.Display2;
import sony20.Settings;

final class MessageBox
{
    // A message file starts with a count, then that many offsets; the text of entry n lies between offsets n and n + 1.
    final String loadMessage(int message)
    {
        byte header[] = new byte[2];
        try
        {
            // message >> 7 picks the file and the low seven bits pick the entry, so message 130
            // reads msg2.bin, entry 2.
            InputStream table = getClass().getResourceAsStream("/msg" + ((message >> 7) + 1) + ".bin");
            ByteReader.readFully(table, header);
            short count = ByteReader.readShort(header, 0);
            short offsets[] = new short[count];
            byte offsetBytes[] = new byte[count * 2];
            ByteReader.readFully(table, offsetBytes);
            for(int j = 0; j < count; j++)
                offsets[j] = ByteReader.readShort(offsetBytes, j * 2);
            table.close();
            // Text offsets count from the end of the header, which is 2 bytes of count plus 2
            // bytes per offset, so a count of 5 puts entry data at byte 12.
            short dataStart = (short)(count * 2 + 2);
            // The first stream has already been read past the table, so a fresh stream is opened
            // and skipped forward to the entry.
            InputStream data = getClass().getResourceAsStream("/msg" + ((message >> 7) + 1) + ".bin");
            int slot = message & 0x7f;
            ByteReader.skip(data, dataStart + offsets[slot]);
            // Entry slot needs offset slot + 1, so only slots up to count - 2 are readable; a
            // larger slot throws inside the try.
            byte textBytes[] = new byte[offsets[slot + 1] - offsets[slot]];
            ByteReader.readFully(data, textBytes);
            data.close();
            return ByteReader.decodeString(textBytes);
        }
        catch(Exception exception)
        {
            // Any failure, whether a missing resource, a short read or a bad index, gives an empty
            // string instead of an exception.
            return "";
        }
    }

    final void setDelay(int delay)
    {
        // Sets the reveal pace: delayCounter runs down by one for each waiting character in
        // draw(), and frameDelay is the value it restarts from.
        delayCounter = delay;
        frameDelay = delay;
    }

    MessageBox()
    {
        portrait = new SpriteFrame();
    }

    final void init(Display2 display, ImageBank imageBank, Settings settingsValue, ByteReader reader, ActScript actScript, GameData gameData)
    {
        // These are static, so every MessageBox and the static drawing helpers use the last values
        // passed here.
        screen = display;
        images = imageBank;
        settings = settingsValue;
        input = reader;
        renderer = actScript;
        MessageBox.gameData = gameData;
        frameDelay = 3;
        delayCounter = 3;
        // 0x1000000 is the closed bit tested by isClosed(), so update() and draw() do nothing
        // until a box is opened.
        flags = 0x1000000;
        text = null;
        iconIndex = -1;
    }

    final void openText(String value, int x, int y, int column, int row, int style, 
            int boxWidth, int boxHeight, long timeoutTicks, int options)
    {
        iconIndex = -1;
        text = null;
        text = value;
        // options replaces every flag, which also clears the closed bit unless options itself
        // contains it.
        flags = options;
        state = 1;
        // Lines are spaced one pixel more than the font height.
        lineHeight = screen.fontHeight + 1;
        // Sizes round up to whole 12-pixel tiles: a boxWidth of 100 gives 8 remainder 4, so 9
        // columns and a width of 108.
        visibleColumns = boxWidth / 12;
        if(boxWidth % 12 != 0)
            visibleColumns++;
        rows = boxHeight / 12;
        if(boxHeight % 12 != 0)
            rows++;
        width = (short)(visibleColumns * 12);
        height = (short)(rows * 12);
        fullColumns = visibleColumns;
        // Any of bits 0x10, 0x20 or 0x40 starts the frame at zero columns; draw() then widens it
        // by two per call and draws no text until it reaches fullColumns.
        if((flags & 0x70) != 0)
            visibleColumns = 0;
        timeout = timeoutTicks;
        elapsed = 0L;
        originX = x;
        originY = y;
        // Colours and padding keep whatever an earlier box left; only when both values are zero do
        // they take entry 0 of the colour tables, or 10 pixels.
        if(foregroundColor == 0 && backgroundColor == 0)
        {
            foregroundColor = foregroundColors[0];
            backgroundColor = backgroundColors[0];
        }
        if(paddingX == 0 && paddingY == 0)
        {
            paddingX = 10;
            paddingY = 10;
        }
        charIndex = 0;
        lineStart = 0;
        portraitOffset = 0;
        // Bit 8 or bit 0x100 means a portrait is shown, so the portrait frame is set to act 592,
        // animation 30 and run once through the script renderer.
        if((flags & 0x108) != 0)
        {
            portrait.actId = 592;
            portrait.animationId = 30;
            renderer.runActNoActor(portrait);
        }
    }

    /**
     * Works like openText() but loads the text by message number; width and height keep the exact
     * pixel sizes, and only the column and row counts round up to tiles.
     */
    final void openMessage(int message, int x, int y, int column, int row, int style, 
            int boxWidth, int boxHeight, long timeoutTicks, int options)
    {
        iconIndex = -1;
        text = null;
        text = loadMessage(message);
        flags = options;
        state = 1;
        lineHeight = screen.fontHeight + 1;
        width = (short)boxWidth;
        height = (short)boxHeight;
        visibleColumns = boxWidth / 12;
        if(boxWidth % 12 != 0)
            visibleColumns++;
        rows = boxHeight / 12;
        if(boxHeight % 12 != 0)
            rows++;
        fullColumns = visibleColumns;
        if((flags & 0x70) != 0)
            visibleColumns = 0;
        timeout = timeoutTicks;
        elapsed = 0L;
        originX = x;
        originY = y;
        if(foregroundColor == 0 && backgroundColor == 0)
        {
            foregroundColor = foregroundColors[0];
            backgroundColor = backgroundColors[0];
        }
        if(paddingX == 0 && paddingY == 0)
        {
            paddingX = 10;
            paddingY = 10;
        }
        charIndex = 0;
        lineStart = 0;
        portraitOffset = 0;
        if((flags & 0x108) != 0)
        {
            portrait.actId = 592;
            portrait.animationId = 30;
            renderer.runActNoActor(portrait);
        }
    }

    final void update()
    {
        if((flags & 0x1000000) != 0)
            return;
        boolean dismiss = false;
        boolean skip = false;
        if((flags & 0x400) == 0)
        {
            if(input.isKeyDown(65) || input.isKeyDown(114))
                skip = true;
            if(input.isKeyDown(70) || input.isKeyDown(120))
                skip = true;
            if(input.isKeyDown(66) || input.isKeyDown(116))
                skip = true;
            if(input.isKeyDown(69) || input.isKeyDown(118))
                skip = true;
            if(input.isKeyHit(117) || input.isKeyHit(58) || input.isKeyHit(72))
            {
                skip = true;
                dismiss = true;
            }
        }
        // A positive timeout counts one per call and then acts as a dismissal: with timeout 3,
        // three calls raise elapsed to 3 and the fourth dismisses. Zero means no timeout.
        if(timeout > 0L)
        {
            if(elapsed >= timeout)
            {
                skip = true;
                dismiss = true;
            } else
            {
                elapsed++;
            }
        }
        // 0x20000 is the skip bit that draw() reads to reveal the rest of the page at once.
        if(skip == true)
            flags |= 0x20000;
        // A dismissal becomes bit 0x8000000 only while a full page (0x4000000) or the end of the
        // text (0x10000000) is waiting; before that, it only skips.
        if((flags & 0x4000000) != 0 && dismiss == true)
            flags |= 0x8000000;
        if((flags & 0x10000000) != 0 && dismiss == true)
            flags |= 0x8000000;
    }

    final void close()
    {
        flags |= 0x1000000;
        text = null;
        iconIndex = -1;
        elapsed = timeout;
        // ANDs flags with ByteReader.complement of 0x1a020008, which is made of bits 0x10000000,
        // 0x8000000, 0x2000000, 0x20000 and 8: the end, dismiss, text-done, skip and
        // portrait-above bits that draw() sets or tests.
        flags &= ByteReader.complement(0x1a020008);
        System.gc();
    }

    final boolean isClosed()
    {
        if((flags & 0x1000000) != 0)
            return true;
        return false;
    }

    // Draws a box of 12x12 tiles; option 8 skips it, option 1 adds the blinking arrow.
    static void drawFrame(int x, int y, int columns, int rowCount, int options, int frameImage)
    {
        if((options & 8) != 0)
            return;
        Image image = images.getImage(frameImage);
        if(image == null)
            return;
        // Tile indices 0 to 8 form a 3x3 sheet: corners 0, 2, 6 and 8, edges 1, 7, 3 and 5, centre
        // 4. With 9 columns the right edge sits 96 pixels right of x; with one column or row the
        // corners overlap and the loops draw nothing.
        int rightOffset = (columns - 1) * 12;
        int bottomOffset = (rowCount - 1) * 12;
        int rightX = x + rightOffset;
        int bottomY = y + bottomOffset;
        screen.drawTile(image, 0, 12, 12, x, y, 0);
        screen.drawTile(image, 2, 12, 12, rightX, y, 0);
        screen.drawTile(image, 6, 12, 12, x, bottomY, 0);
        screen.drawTile(image, 8, 12, 12, x + rightOffset, bottomY, 0);
        for(int col = 1; col < columns - 1; col++)
        {
            screen.drawTile(image, 1, 12, 12, x + 12 * col, y, 0);
            screen.drawTile(image, 7, 12, 12, x + 12 * col, bottomY, 0);
        }

        for(int row = 1; row < rowCount - 1; row++)
        {
            screen.drawTile(image, 3, 12, 12, x, y + 12 * row, 0);
            screen.drawTile(image, 5, 12, 12, rightX, y + 12 * row, 0);
        }

        for(int row = 1; row < rowCount - 1; row++)
        {
            for(int col = 1; col < columns - 1; col++)
                screen.drawTile(image, 4, 12, 12, x + 12 * col, y + 12 * row, 0);

        }

        if((options & 1) != 0)
        {
            image = images.getImage(39);
            // The arrow bobs with Settings.ticks: (ticks & 3) / 2 runs 0, 0, 1, 1, so it moves one
            // pixel every two ticks.
            screen.drawClip(image, 0, 4, 7, 4, (x + rightOffset) - 4, y + bottomOffset + (Settings.ticks & 3) / 2);
        }
    }

    static void drawFrame(int x, int y, int columns, int rowCount, int options)
    {
        // Frame image 22 is the default tile sheet.
        drawFrame(x, y, columns, rowCount, options, 22);
    }

    final void draw()
    {
        if((flags & 0x1000000) != 0)
            return;
        int arrow = 0;
        String s = text;
        int color = foregroundColor;
        int shadow = backgroundColor;
        // index starts at charIndex, the first character of the current page, so the whole page is
        // redrawn on every call and lineStart marks how far it has been revealed.
        int index = charIndex;
        int boxX = originX;
        int boxY = originY;
        // Bit 2 centres the box horizontally around originX: a screen width of 176 and a width of
        // 108 give boxX = originX + 34. Bit 4 does the same vertically.
        if((flags & 2) != 0)
            boxX = originX + (Display2.screenWidth - width >> 1);
        if((flags & 4) != 0)
            boxY = originY + (Display2.screenHeight - height >> 1);
        int inset = 2;
        // With bit 8 the portrait sits above the box; its act is run again on each call, and the
        // text loses its 2-pixel inset.
        if((flags & 8) != 0)
        {
            if(portrait != null)
                renderer.runActNoActor(portrait);
            inset = 0;
        }
        int penX = boxX + paddingX + inset;
        int penY = boxY + paddingY;
        // Text wraps before right, which takes the padding off twice, and a page ends once a line
        // would reach bottom - lineHeight.
        int right = (boxX + width) - (paddingX << 1);
        int bottom = (boxY + height) - paddingY;
        // Skipping also finishes any widening animation at once.
        if((flags & 0x20000) != 0)
            visibleColumns = fullColumns;
        // Bit 0x20 widens the frame by two columns per call and recentres it on the screen;
        // reaching fullColumns turns on the arrow.
        if((flags & 0x20) != 0)
        {
            visibleColumns += 2;
            if(visibleColumns >= fullColumns)
            {
                visibleColumns = fullColumns;
                arrow = 1;
            }
            boxX = Display2.screenWidth - visibleColumns * 12 >> 1;
        }
        // Bits 0x10 and 0x40 widen the frame the same way without recentring it.
        if((flags & 0x50) != 0)
        {
            visibleColumns += 2;
            if(visibleColumns >= fullColumns)
            {
                visibleColumns = fullColumns;
                arrow = 1;
            }
        }
        int hidden = 0;
        // Bit 0x800 passes option 8, so drawFrame draws no frame at all, while the text is still
        // drawn.
        if((flags & 0x800) != 0)
            hidden = 8;
        // Once a dismissal is pending, or when bit 0x80 is set, the frame is drawn without its
        // arrow.
        if((flags & 0x8000000) != 0 || (flags & 0x80) != 0)
            drawFrame(boxX, boxY, visibleColumns, rows, hidden);
        else
        if((flags & 0x40) == 0)
        {
            drawFrame(boxX, boxY, visibleColumns, rows, arrow | hidden);
        } else
        {
            // Bit 0x40 anchors the frame to the right edge: frameX is where a frame of
            // visibleColumns would start against the screen's right side, so boxX acts as a
            // distance in from that edge.
            int frameX = Display2.screenWidth - visibleColumns * 12;
            if(frameX > Display2.screenWidth)
                frameX = Display2.screenWidth;
            if((flags & 0x100) != 0)
                drawFrame(frameX - boxX, boxY, visibleColumns, rows, hidden);
            else
                drawFrame(frameX - boxX, boxY, visibleColumns, rows, arrow | hidden);
        }
        // No text, icon or portrait is drawn until the frame has grown to its full width.
        if(visibleColumns < fullColumns)
            return;
        int portraitX = 0;
        // A pending icon gets its backing image 27, placed above the box, before the text runs.
        if(iconIndex >= 0)
        {
            Image image = images.getImage(27);
            screen.drawImage(image, boxX + 34, boxY - 14);
        }
        if((flags & 8) != 0 && portrait != null)
        {
            drawPortrait(portrait, portrait.offsetX + portraitOffset, (boxY - portrait.clipHeight) + portrait.offsetY);
        }
        // Bit 0x100 puts the portrait inside the box at its right end, centred vertically, and the
        // text then wraps 20 pixels left of it.
        if((flags & 0x100) != 0)
        {
            if(portrait != null)
            {
                portraitX = (boxX + visibleColumns * 12) - portrait.height - 12;
                drawPortrait(portrait, portraitX + portrait.offsetX + portraitOffset, boxY + (rows * 12 - portrait.clipHeight) / 2 + portrait.offsetY);
            }
            // This arrow, image 14, is left out once a dismissal is pending or when bit 0x80 is
            // set.
            if((flags & 0x8000080) == 0)
            {
                Image image = images.getImage(14);
                screen.drawImage(image, portraitX - 20, boxY + rows * 12 - 12 + (Settings.ticks & 3) / 2);
            }
        }
        screen.beginText();
        // toCharArray gives a fresh copy on each call, so control codes are reprocessed on every
        // redraw, and the T-to-t and I-to-i rewrites below last only for this call.
        char chars[] = s.toCharArray();
        int length = s.length();
        while(true)
        {
            // Past the revealed part: wait for the delay before revealing the next character.
            if(index > lineStart)
            {
                // The skip bit zeroes the counter, so the decrement below goes negative and every
                // remaining character on the page is revealed in this call.
                if((flags & 0x20000) != 0)
                    delayCounter = 0;
                // With delay 3, a reveal is followed in the same call by a drop to 2, so the next
                // character appears two calls later; a delay of 1 or less reveals the whole page
                // in one call.
                delayCounter--;
                if(delayCounter > 0)
                    break;
                delayCounter = frameDelay;
                lineStart = index;
            }
            // While a full page waits, the skip bit is dropped on each call; once the page is
            // dismissed, the next page starts at lineStart with the pen back at the top left, and
            // the page and dismiss bits (0xC000000) are cleared.
            if((flags & 0x4000000) != 0)
            {
                flags &= ByteReader.complement(131072);
                if((flags & 0x8000000) != 0)
                {
                    index = charIndex = lineStart;
                    penX = boxX + paddingX + inset;
                    penY = boxY + paddingY;
                    elapsed = timeout;
                    flags &= ByteReader.complement(201326592);
                }
            }
            // Set when the terminator is reached: lineStart goes back to the page start unless bit
            // 0x200 is set, the text-done bit is swapped for the end bit 0x10000000 plus skip, and
            // drawing stops for this call.
            if((flags & 0x2000000) != 0)
            {
                if((flags & 0x200) == 0)
                    lineStart = charIndex;
                flags &= ByteReader.complement(33554432);
                flags |= 0x10020000;
                break;
            }
            // At the end of the text every redraw is instant, and a dismissal closes the box
            // unless bit 0x200000 or bit 0x200 holds it open.
            if((flags & 0x10000000) != 0)
            {
                flags |= 0x20000;
                if((flags & 0x8000000) != 0 && (flags & 0x200000) == 0 && (flags & 0x200) == 0)
                {
                    close();
                    break;
                }
            }
            char c = '\0';
            // Running past the array reads as the terminator, and an embedded '\0' also ends the
            // text.
            if(index < length)
                c = chars[index];
            if(c == '\0')
            {
                flags |= 0x2000000;
                continue;
            }
            // Tab, backspace and the byte-order mark take no space and are passed over.
            if(c == '\t' || c == '\b' || c == '\uFEFF')
            {
                index++;
                continue;
            }
            if(c == '%')
            {
                // Control codes: %N/%Q new line, %E/%Tnn icon, %Inn portrait, %Cn color, %P page break.
                delayCounter = 0;
                // Zeroing the counter above means a code costs no reveal delay, so the next
                // character appears in the same call.
                if(index + 1 < length)
                {
                    char code = chars[index + 1];
                    if(code == 'N' || code == 'Q')
                    {
                        penX = boxX + paddingX + inset;
                        penY += lineHeight;
                        index += 2;
                        // The text stays on this page while the new line still fits above bottom -
                        // lineHeight; otherwise the page ends just after the code and the loop
                        // stops.
                        if(penY < bottom - lineHeight)
                            continue;
                        lineStart = index;
                        flags |= 0x4000000;
                    } else
                    if(code == 'E')
                    {
                        iconIndex = -1;
                        index += 2;
                        continue;
                    } else
                    if(code == 'T')
                    {
                        chars[index + 1] = 't';
                        index += 2;
                        // The two digits after %T are read as a decimal number, so %T07 sets
                        // iconIndex to 7.
                        iconIndex = (chars[index] - 48) * 10 + (chars[index + 1] - 48);
                        index += 2;
                        continue;
                    } else
                    if(code == 't')
                    {
                        index += 2;
                        continue;
                    } else
                    if(code == 'I')
                    {
                        int portraitId = (chars[index + 2] - 48) * 10 + (chars[index + 2 + 1] - 48);
                        // Each redraw stops at this code until the slide ends: starting from 0
                        // with a new id, the offset goes -16, -32, -48, then -64, which is clamped
                        // to -60 where the animation switches. Later calls bring it back through
                        // -44, -28, -12 and 0, and only at 0 does the text move past the code.
                        if(portrait.animationId != portraitId)
                        {
                            portraitOffset -= 16;
                            if(portraitOffset <= -60)
                            {
                                portraitOffset = -60;
                                portrait.animationId = portraitId;
                                renderer.runActNoActor(portrait);
                            }
                        } else
                        {
                            portraitOffset += 16;
                            if(portraitOffset >= 0)
                                portraitOffset = 0;
                        }
                        if(portraitOffset == 0)
                        {
                            if(portraitOffset == 0)
                            {
                                chars[index + 1] = 'i';
                                index += 2;
                                inset = 0;
                                penX = boxX + paddingX + inset;
                                // The four characters of %Inn are passed over, and the text loses
                                // its inset.
                                index += 2;
                            }
                            continue;
                        }
                    } else
                    if(code == 'i')
                    {
                        index += 3;
                        continue;
                    } else
                    if(code == 'S')
                    {
                        index += 2;
                        continue;
                    } else
                    if(code == 'C')
                    {
                        if(index + 2 < length)
                        {
                            char colorIndex = chars[index + 2];
                            // The digit picks a pair from the colour tables, so %C2 gives 0xf00000
                            // with shadow 0; the pair is stored in the fields, so it carries over
                            // to later boxes.
                            color = foregroundColors[colorIndex - 48];
                            shadow = backgroundColors[colorIndex - 48];
                            foregroundColor = color;
                            backgroundColor = shadow;
                            index += 3;
                            continue;
                        }
                    } else
                    if(code == 'P')
                    {
                        // A page break ends the page just past the code; while the page bit is
                        // pending, each call stops here until a dismissal moves charIndex to
                        // lineStart.
                        if((flags & 0x4000000) == 0)
                        {
                            index += 2;
                            lineStart = index;
                            flags |= 0x4000000;
                        }
                    } else
                    {
                        // An unknown code is passed over, both of its characters.
                        index += 2;
                        continue;
                    }
                }
            } else
            {
                // Each character is drawn before the wrap test, so the one that crosses the limit
                // stays on the old line and the next one starts a new line.
                screen.drawChar(c, penX, penY, color, shadow, state);
                index++;
                int advance = screen.charWidth(c);
                int limit;
                if((flags & 0x100) != 0)
                    limit = portraitX - 20;
                else
                    limit = right - advance;
                if(penX <= limit)
                {
                    penX += advance;
                    continue;
                }
                penX = boxX + paddingX + inset;
                // This is the same page-end rule as for %N.
                if((penY += lineHeight) < bottom - lineHeight)
                    continue;
                lineStart = index;
                flags |= 0x4000000;
            }
            // Reached after a page end, a %P, an unfinished portrait slide, an incomplete %C or a
            // % with nothing after it; nothing more is drawn on this call.
            break;
        }
        // The icon is drawn after the text, using row iconIndex of GameData.pairs65.
        if(iconIndex >= 0)
            images.drawSprite(GameData.pairs65[iconIndex][0], GameData.pairs65[iconIndex][1], boxX + 54 + 6, boxY - 14, 0);
    }

    /**
     * imageId above 1000 draws sprite imageId - 1000 with width as its frame; otherwise drawFlags
     * bit 8 draws a clipped region, bit 2 draws the strip starting at y = width * clipHeight, and
     * with neither bit ImageBank.drawFrame is used. The checks run in that order.
     */
    private static void drawPortrait(SpriteFrame frame, int x, int y)
    {
        if(frame == null)
            return;
        if(frame.imageId > 1000)
        {
            images.drawSprite(frame.imageId - 1000, frame.width, x + frame.offsetX, y + frame.offsetY, frame.transform);
            return;
        }
        if((frame.drawFlags & 8) != 0)
        {
            images.drawRegion(frame.imageId, frame.clipX, frame.clipY, frame.height, frame.clipHeight, x + frame.offsetX, y + frame.offsetY, 0, frame.transform);
            return;
        }
        if((frame.drawFlags & 2) == 0)
        {
            images.drawFrame(frame.imageId, frame.width, frame.height, frame.clipHeight, x + frame.offsetX, y + frame.offsetY, 0, frame.transform);
        } else
        {
            images.drawRegion(frame.imageId, 0, frame.width * frame.clipHeight, frame.height, frame.clipHeight, x + frame.offsetX, y + frame.offsetY, 0, frame.transform);
        }
    }

    String text;
    SpriteFrame portrait;
    /**
     * Counts update() calls toward timeout.
     */
    long elapsed;
    long timeout;
    short width;
    short height;
    int originX;
    int originY;
    short paddingX;
    short paddingY;
    int foregroundColor;
    int backgroundColor;
    /**
     * Passed through to drawChar; both open methods set it to 1.
     */
    int state;
    int extra;
    /**
     * Seen in this code: 0x1000000 closed, 0x20000 skip, 0x4000000 page full, 0x8000000 dismissed,
     * 0x2000000 terminator reached, 0x10000000 waiting at the end; the low bits hold layout
     * options.
     */
    int flags;
    int frameDelay;
    int delayCounter;
    /**
     * Index up to which the current page has been revealed; draw() redraws from charIndex up to
     * here without delay.
     */
    int lineStart;
    int charIndex;
    /**
     * Frame width in columns while it grows; fullColumns is the target.
     */
    int visibleColumns;
    int fullColumns;
    int rows;
    int lineHeight;
    int iconIndex;
    int portraitOffset;
    static int foregroundColors[];
    static int backgroundColors[];
    static GameData gameData;
    static ActScript renderer;
    static ImageBank images;
    static Display2 screen;
    static Settings settings;
    static ByteReader input;
    static 
    {
        // Ten colour pairs indexed by the digit of a %C code; entry 0 is the default.
        foregroundColors = (new int[] {
            0xffffff, 0, 0xf00000, 0xf0f0f0, 0xf0f0f0, 0, 0xffffff, 0, 0, 0
        });
        backgroundColors = (new int[] {
            0, 0, 0, 0xc8500, 1776, 0xcc0000, 0, 0, 0, 0
        });
    }
}
