package com.ds.apollo.er.crawler.util;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

public class NameSanitizer
{
  // Letters, digits and '_'
  private static final Set<Integer> LEGAL_CODE_POINTS;
  /**
   * Only ASCII 'A'-'Z', 'a'-'z', '0'-'9' and '_' are legal; they are stored as boxed code points
   * to match codePointAt.
   */
  static
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 65; i <= 90; ++i)
      sb.append((char) i);
    for (int i = 97; i <= 122; ++i)
      sb.append((char) i);
    for (int i = 48; i <= 57; ++i)
      sb.append((char) i);
    sb.append('_');
    LEGAL_CODE_POINTS = Collections.unmodifiableSet(sb.toString().codePoints().boxed().collect(Collectors.toSet()));
  }

  private NameSanitizer()
  {
  }

  public static void main(String[] args)
  {
    System.out.println(NameSanitizer.sanitize("0DEVOPSZFIR422ANA201649_3DSpace"));
  }

  /**
   * This method will return a legal field name.
   * Any '.' character will be replaced by an '_'
   * Any other non-legal character is replaced by its code point surrounded by '_'
   * A legal first character is converted through {@link Strings#digitCharToString(char)}
   */
  public static String sanitize(String input)
  {
    // A null input throws NullPointerException; an empty input yields an empty string.
    StringBuilder sb = new StringBuilder(input.length());

    for (int offset = 0; offset < input.length(); ++offset)
    {
      int codePoint = input.codePointAt(offset);
      if (LEGAL_CODE_POINTS.contains(codePoint))
      {
        // The first character goes through Strings.digitCharToString instead of being copied.
        if (offset == 0)
        {
          sb.append(Strings.digitCharToString(input.charAt(offset)));
        }
        else
        {
          sb.appendCodePoint(codePoint);
        }
      }
      else
      {
        if (codePoint == '.')
        {
          sb.append('_');
        }
        else
        {
          // Example: '-' (code point 45) becomes "_45_", while '.' becomes a single '_'.
          sb.append('_');
          sb.append(codePoint);
          sb.append('_');
        }

      }
    }
    return sb.toString();
  }
}
