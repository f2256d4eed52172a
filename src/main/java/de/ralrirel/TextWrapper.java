package de.ralrirel;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWrapper {
  /**
   * Wraps the given text into lines that fits into the line width given. Line
   * breaks can be "whitespaces" or hyphens.
   * 
   * @param input
   *          text to wrap
   * @param font
   *          font to use to wrap the text
   * @param lineWidth
   *          maximum line width
   * @return array of strings containing the wrapped lines
   */
  public static String[] wrapText(String input, Font font, int lineWidth) {
    Vector vector = wrapLines(input, font, lineWidth);
    String[] temp = new String[vector.size()];
    for (int j = 0; j < vector.size(); j++) {
      temp[j] = (String) vector.elementAt(j);
    }
    return temp;
  }
  /**
   * Same as wrapText, but returns the lines as a Vector.
   */
  public static Vector wrapLines(String input, Font font, int lineWidth) {
    int i;
    int last_start_of_word = -1;
    int width = 0;
    Vector lines = new Vector();

    int line_start = 0;

    int hyphenBreak = 0;

    for (i = 0; i < input.length(); ++i) {
      if (input.charAt(i) == '\n') {
        lines.addElement(input.substring(line_start, i));
        line_start = i + 1;
        width = 0;
        continue;
      }
      if (input.charAt(i) == ' ') {
        last_start_of_word = i;
        hyphenBreak = 0;
      } else if (input.charAt(i) == '-') {
        last_start_of_word = i;
        hyphenBreak = 1;
      }
      width += font.charWidth(input.charAt(i));
      if (width > lineWidth) {
        // line too wide, break it
        if (last_start_of_word <= line_start) {
          lines.addElement(input.substring(line_start, i));
          line_start = i;
        } else {
          lines.addElement(input.substring(line_start, last_start_of_word));
          // The loop's ++i resumes scanning at the character after the break.
          i = last_start_of_word;
          line_start = last_start_of_word;
          // skip space if we printed it
          if (hyphenBreak == 0)
            line_start++;
        }
        // A character that starts the new line counts towards its width.
        width = line_start == i ? font.charWidth(input.charAt(i)) : 0;
      }
    }
    // Adds the remaining text. Empty input, or text ending in '\n', adds no empty last line.
    if (line_start < input.length())
      lines.addElement(input.substring(line_start, input.length()));
    return lines;
  }
}
