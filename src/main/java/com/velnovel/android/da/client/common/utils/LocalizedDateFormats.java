package com.velnovel.android.da.client.common.utils;

import android.annotation.SuppressLint;
import android.os.Build;

import com.velnovel.android.da.common.util.Logger;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class that helps with creating localized date/time formats that
 * only contain the components requested by a template, laid out the way a
 * given locale prefers.
 * <p/>
 * Before API level 18 this class builds the pattern itself: it starts from the
 * locale's full date and long time patterns and removes or shortens the
 * components that the template does not ask for. If no usable format results,
 * it falls back to English.
 */
public final class LocalizedDateFormats {
  /**
   * Only these letters of a template are counted. Any other template letter, such as 'H' or 'a',
   * gets no replacement and cannot make a date or time part mandatory.
   */
  private static final char[] DATE_CHARS = {'y', 'M', 'd', 'E'};
  private static final char[] TIME_CHARS = {'h', 'm', 's', 'S', 'z'};

  /**
   * A Pattern matcher that identifies non-Latin characters, if any
   */
  private static final Pattern NON_BASIC_LATIN_PATTERN = Pattern.compile("[^\\p{InBasic_Latin}]+?");

  /**
   * A Pattern matcher that identifies punctuation, if any
   */
  private static final Pattern PUNCTUATION_PATTERN = Pattern.compile("[\\p{P}]+?");

  /**
   * A Pattern matcher that identifies leading punctuation, if any
   */
  private static final Pattern LEADING_PUNCTUATION_PATTERN = Pattern.compile("^" + PUNCTUATION_PATTERN.pattern());

  /**
   * A Pattern matcher that identifies quoted literals, if any
   */
  private static final Pattern QUOTED_PATTERN = Pattern.compile("'.+?'");

  /**
   * A Pattern matcher that identifies leading quoted literals, if any
   */
  private static final Pattern LEADING_QUOTED_PATTERN = Pattern.compile("^" + QUOTED_PATTERN.pattern());

  /**
   * A Pattern matcher that identifies multiple contiguous, same kind of space
   * literals, if any
   */
  private static final Pattern MULTI_SPACE_PATTERN = Pattern.compile("\\p{Z}{2,}");

  /**
   * A Pattern matcher that identifies parenthesized expressions, if any
   */
  private static final Pattern PARENTHESIZED_PATTERN = Pattern.compile("\\(.+?\\)");

  /**
   * A Comparator of MatchRanges that sorts ranges starting later first and,
   * for equal starts, longer ones first
   */
  private static Comparator<MatchRange> MATCH_ORDER = null;

  /**
   * A hash table-based cache of localized Format results keyed by a string that
   * combines the {@link Locale} and the template used to request a format from
   * that locale.
   * </p>
   * This ensures that the manipulation requested to produce a fitting format
   * for a given locale will not be repeated unless we start over the whole
   * application.
   */
  private static Hashtable<String, Format> FORMAT_CACHE = new Hashtable<String, Format>();

  /**
   * The template string used to request its corresponding format
   */
  private String template;
  /**
   * The localized pattern characters list to use for the {@code Locale} in use
   */
  private String localPatternChars;
  /**
   * The Locale we're building the format for
   */
  private Locale locale;

  /**
   * A mapping of date/time characters to their replacements for the
   * {@link Locale} in use
   */
  private Map<Character, String> charReplacements;

  /**
   * An ordered list of the parenthesized expression matches
   */
  private List<MatchResult> parenthesizedMatches;

  /**
   * An ordered list of the quoted literal, non-Latin and punctuation matches
   * that are deemed literal copy
   */
  private List<MatchResult> literalMatches;

  /**
   * A comparator for {@code MatchRange} objects that orders them by start
   * position and, for equal starts, by end position. It is used reversed so
   * that ranges are replaced from the end of the pattern towards its start,
   * which keeps the positions of the ranges not yet replaced valid.
   */
  private final class MatchRangeComparator implements Serializable, Comparator {

    /**
     * Compares two {@code MatchRange} objects by their start and then by their
     * end positions.
     */
    @Override
    public final int compare(final Object match1, final Object match2) {
      // Returns -1 when range1 starts earlier, or starts at the same place and ends earlier, and 1
      // for the mirror cases. It returns 0 only for equal start and end. For example, (2, 5)
      // against (2, 7) gives -1.
      final MatchRange range1 = (MatchRange) match1;
      final MatchRange range2 = (MatchRange) match2;
      int result = -1;

      if (range1.start >= range2.start) {
        if (range1.start > range2.start) {
          result = 1;
        } else {
          // range1.start == range2.start, so the end positions decide
          if (range1.end >= range2.end) {
            result = range1.end > range2.end ? 1 : 0;
          }
        }
      }

      return result;
    }
  }

  /**
   * A class which hosts human meaningful data from a {@link MatchResult}
   * results in its regular expression evaluation.
   */
  private final class MatchRange {

    /**
     * The index of the first character included in the match result
     */
    public int start;

    /**
     * The index of the first character not included in the match result
     */
    public int end;

    /**
     * The replacement string for the matched string in the correct order of
     * characters as seen in the original string under consideration
     */
    public String replacement;

    /**
     * Create a {@code MatchRange} using regular expression results for
     * a reference to a string for which the match was made
     *
     * @param result
     * @param replacement
     */
    public MatchRange(final MatchResult result, final String replacement) {
      this.start = result.start();
      this.end = result.end();
      this.replacement = replacement != null ? replacement : "";
    }

    /**
     * Describes the {@code MatchRange} object in a readable form
     */
    @Override
    public final String toString() {
      return String.format(Locale.getDefault(), "(%d, %d: '%s')", start, end, replacement);
    }

    /**
     * Describes the {@code MatchRange} object in a readable form for a pending
     * replacement expressed as a transformation from the first
     * sub-sequence in the original sequence into the assigned replacement
     * string
     */
    public final String describeReplacement(final String current) {
      return String.format(Locale.getDefault(), "(%d, %d: '%s' ==> '%s')", start, end, current.substring(start, end),
          replacement);
    }
  }

  /**
   * Creates a {@code LocalizedDateFormats} object for the given template. The
   * Locale to use is either the specified {@code locale} parameter, or, if
   * null, the default locale for the system at runtime.
   *
   * @param template
   * @param locale
   */
  private LocalizedDateFormats(final String template, final Locale locale) {
    // The comparator is an inner class and needs an enclosing instance. The first object built
    // supplies one, and every later object shares the result.
    if (MATCH_ORDER == null) {
      LocalizedDateFormats.MATCH_ORDER = Collections.reverseOrder(this.new MatchRangeComparator());
    }
    if (locale == null) {
      this.locale = Locale.getDefault();
    } else {
      this.locale = locale;
    }
    this.template = template;
    // localizedChar indexes this string by the position of a letter among the standard pattern
    // letters, so both must follow the same letter order.
    localPatternChars = DateFormatSymbols.getInstance(this.locale).getLocalPatternChars();
    charReplacements = new HashMap<Character, String>();
    this.buildReplacements(LocalizedDateFormats.DATE_CHARS);
    this.buildReplacements(LocalizedDateFormats.TIME_CHARS);
  }

  /**
   * Returns the replacement value for a character in the base pattern with its
   * corresponding with its character collated for {@link Locale} in use within
   * {@code SimpleDateFormat}.
   *
   * @param base
   * @return a character that replaces {@code base} or, whatever {@code base} may be if
   * the base pattern for the {@code Locale} doesn't mention that character
   */
  private char localizedChar(final char base) {
    // Positions here line up with localPatternChars: 'y' sits at index 1, so it maps to
    // localPatternChars.charAt(1). A letter missing here, or beyond the end of a shorter local
    // string, is returned unchanged.
    final String pattern = "GyMdkHmsSEDFwWahKzYe";
    final int loc = pattern.indexOf(base);
    return loc >= 0 && loc < this.localPatternChars.length() ? this.localPatternChars.charAt(loc) : base;
  }

  /**
   * Answers the localized replacement for the date/time character {@code ch}
   * as it was built from the template.
   *
   * @param ch
   * @return a string representing the replacement to use or null if the
   * character does not appear in the template.
   */
  private final String getReplacement(final char ch) {
    return this.charReplacements.get(Character.valueOf(ch));
  }

  /**
   * Answers whether any character in the given base pattern has a replacement
   * in the localized variant of the {@code SimpleDateFormat} for which the base
   * pattern was used.
   * <p/>
   * If none has we can skip the process of manufacturing a localized pattern
   * from one that is locale-neutral like "MM/dd/yyyy"
   *
   * @param chars
   * @return true if a replacement exists for any character in the set of base
   * characters. false will be returned if they didn't appear in it.
   */
  private boolean hasReplacement(final char[] chars) {
    // Answers true on the first character with a non-empty replacement. An empty array, or one
    // whose characters all lack replacements, gives false.
    boolean answer = true;
    for (final char ch : chars) {
      final String rep = this.getReplacement(ch);
      final int len = rep == null ? 0 : rep.length();
      if (len > 0) {
        return answer;
      }
    }
    answer = false;
    return answer;
  }

  /**
   * Answers the specified {@code pattern} cleaned of any leading or trailing
   * spaces, quoted literals and punctuation, with runs of two or more spaces
   * collapsed into one, repeated until nothing changes.
   *
   * @param pattern
   * @return pattern cleaned of its leading and trailing punctuation, if any
   */
  private static String cleanPattern(String pattern) {
    boolean changed = false;
    String result = "";

    // Each pass strips one leading quoted literal and one leading punctuation character from each
    // end. The string is reversed after each of the two rounds, so the second round works on the
    // tail and the second reversal restores the order. A reversed quoted literal is still
    // quote-delimited, so it matches too. Passes repeat until the string stops changing, because
    // each strip can expose more spaces or punctuation. For example, "EEEE, " trims to "EEEE," and
    // then loses the comma in the second round.
    do {
      result = pattern.trim();
      for (int ii = 0; ii < 2; ii++) {
        result = LocalizedDateFormats.LEADING_QUOTED_PATTERN.matcher(result).replaceAll("");
        result = LocalizedDateFormats.LEADING_PUNCTUATION_PATTERN.matcher(result).replaceAll("");
        result = new StringBuilder(result).reverse().toString();
      }
      result = LocalizedDateFormats.MULTI_SPACE_PATTERN.matcher(result).replaceAll(" ");
      if (pattern.equals(result)) {
        changed = false;
      } else {
        pattern = result;
        changed = true;
      }
    } while (changed);

    return result;
  }

  /**
   * Uses {@code template} to build the corresponding localized replacement
   * string for each of the date/time characters present in the template
   *
   * @param dateTimeChars
   */
  private void buildReplacements(final char[] dateTimeChars) {
    for (final char ch : dateTimeChars) {
      // Counts the occurrences of ch in the template. For 'M' in "MMMd" this is 4 - 1 = 3, so the
      // replacement is the localized 'M' repeated 3 times.
      final int count = this.template.length() - this.template.replace(String.valueOf(ch), "").length();
      String replacement = null;

      if (count > 0) {
        final char[] literal = new char[count];
        Arrays.fill(literal, this.localizedChar(ch));
        replacement = new String(literal);
      }

      if (replacement != null) {
        this.charReplacements.put(Character.valueOf(ch), replacement);
      }
    }
  }

  /**
   * Adds the replacement, if it exists, of the date/time character {@code ch}
   * it is present in the format string template as supplied at creation time.
   *
   * @param container
   * @param ch
   */
  private void addReplacement(final List<String> container, final char ch) {
    final String replacement = this.getReplacement(ch);
    if (replacement != null) {
      container.add(replacement);
    }
  }

  /**
   * Uses the specified {@code pattern} to collect from the source
   * {@code string} the {@code MatchResult}s for all subsequences that match it
   *
   * @param source
   * @param pattern
   * @return an ordered list of {@code MatchResult} objects each pinpointing a
   * subsequence in the original string or an empty list if the pattern
   * is not present in the source.
   */
  private static List<MatchResult> findMatches(final String source, final Pattern pattern) {
    final List<MatchResult> results = new ArrayList<MatchResult>();
    final Matcher matcher = pattern.matcher(source);

    while (matcher.find()) {
      results.add(matcher.toMatchResult());
    }

    return results;
  }

  /**
   * Looks for the subsequences for {@code pattern} that occur in the given
   * {@code source}
   *
   * @param source
   * @param pattern
   * @return the {@code MatchResult} array for the subsequences that qualify, or,
   * an empty list if there's no match in the source for the given
   * pattern.
   */
  private static List<MatchResult> findMatchesByRegex(final String source, final String pattern) {
    return LocalizedDateFormats.findMatches(source, Pattern.compile(pattern));
  }

  /**
   * Answers with a valid {@code MatchResult} when its subsequence interval
   * overlaps that of the match results list, the first valid overlap's match
   * result is returned to the caller
   *
   * @param result
   * @param overlaps
   * @return the first valid overlap's match result or null, if none overlaps
   * {@code MatchResult result}
   */
  private static MatchResult findOverlap(final MatchResult result, final List<MatchResult> overlaps) {
    MatchResult overlap = null;

    for (final MatchResult probe : overlaps) {
      // Ranges are half-open, so ranges that only touch, such as (0, 4) and (4, 6), do not
      // overlap.
      if (result.start() < probe.end() && result.end() > probe.start()) {
        overlap = probe;
        break;
      }
    }

    return overlap;
  }

  /**
   * Answers whether the given {code result} overlaps any of the matches in a
   * given set.
   *
   * @param result
   * @param overlaps
   * @return true if an overlap with any of the {@code MatchResult} objects safely
   * in {@code overlaps} was found, false otherwise
   */
  private static boolean overlapsAny(final MatchResult result, final List<MatchResult> overlaps) {
    return LocalizedDateFormats.findOverlap(result, overlaps) != null;
  }

  /**
   * Removes from the given list of {@code MatchResult}s every match that ends
   * at or after {@code edge} and that either starts at or after it or, when
   * {@code isEnd} is set, starts anywhere.
   *
   * @param matchRangesRef
   * @param edge
   * @param isEnd
   * @return a {@code MatchRange} with an empty replacement for the last match
   * that ends at {@code edge} (when {@code isEnd}) or starts at it (otherwise),
   * or null if there is none
   */
  private MatchRange removeRangeAt(final List<MatchResult> matchRangesRef, final int edge, final boolean isEnd) {
    MatchRange result = null;


    // The index only advances when nothing was removed, because a removal shifts the next element
    // into the current slot.
    for (int ii = 0; ii < matchRangesRef.size();) {
      final MatchResult match = matchRangesRef.get(ii);

      // The returned range is for the last qualifying match, and the check below always removes
      // that match.
      if (isEnd && match.end() == edge || !isEnd && match.start() == edge) {
        result = this.new MatchRange(match, "");
      }

      // only matches lying wholly before the edge, or spanning it when matching by start, are kept
      if (match.end() >= edge && (match.start() >= edge || isEnd)) {
        matchRangesRef.remove(ii);
      } else {
        ++ii;
      }
    }

    return result;
  }

  /**
   * Creates a list of {@code MatchRange} objects for the runs of the given
   * date/time character in the format that have to be removed or shortened
   * for the template in use
   *
   * @param format
   * @param ch
   * @return a list of [@code MatchRange} objects qualifying to be replacements for
   * the given date/time character in the format
   */
  private List<MatchRange> rangesFor(final String format, final char ch) {
    final List<MatchRange> results = new ArrayList<MatchRange>();
    final char related = this.localizedChar(ch);
    final String replacement = this.getReplacement(ch);
    // Finds runs of the localized letter anywhere in the pattern. For "EEEE, MMMM d" in a locale
    // whose localized 'M' is 'M', this is the single run "MMMM".
    final List<MatchResult> matches = LocalizedDateFormats.findMatchesByRegex(format, String.valueOf(related) + "+");

    for (final MatchResult match : matches) {
      MatchRange range = null;

      // Matches inside literal copy are skipped. When the template doesn't ask
      // for the character, the run is removed, and if it lies inside a
      // parenthesized expression the whole expression goes with it.
      // If we do happen to find a replacement, the original subsequences must
      // be of a longer length or we will do it nothing.

      if (!LocalizedDateFormats.overlapsAny(match, this.literalMatches)) {
        if (replacement == null) {
          final MatchResult overlap = LocalizedDateFormats.findOverlap(match, this.parenthesizedMatches);
          if (overlap == null) {
            range = this.new MatchRange(match, "");
          } else {
            range = this.new MatchRange(overlap, "");
          }
        } else if (match.end() - match.start() > replacement.length()) {
          range = this.new MatchRange(match, replacement);
        } else {
          range = null; // have range ignored
        }
      }

      if (range != null) {
        results.add(range);
      }
    }

    return results;
  }

  /**
   * Looks for one or more {@code chars} in the localized pattern of the given
   * source format, which is the {@code DateFormat.FULL} date or the
   * {@code DateFormat.LONG} time format of the {@link Locale}, and answers it
   * reduced to the components the template asks for.
   *
   * @param source
   * @param chars
   * @return a {@code String} containing the localized equivalent of the format
   */
  private String localizeFormat(final SimpleDateFormat source, final char[] chars) {
    final String format = source.toLocalizedPattern();
    final StringBuilder builder = new StringBuilder(format);
    final List<MatchRange> matchRanges = new ArrayList<MatchRange>();

    // Punctuation is also kept in its own list, so the punctuation right before a removed
    // component can be found and dropped.
    final List<MatchResult> punctuation = LocalizedDateFormats.findMatches(format,
        LocalizedDateFormats.PUNCTUATION_PATTERN);
    this.parenthesizedMatches = LocalizedDateFormats.findMatches(format, LocalizedDateFormats.PARENTHESIZED_PATTERN);
    // All these positions refer to the unedited pattern. They stay usable only because ranges are
    // applied from the end towards the start.
    this.literalMatches = LocalizedDateFormats.findMatches(format, LocalizedDateFormats.QUOTED_PATTERN);
    this.literalMatches.addAll(LocalizedDateFormats.findMatches(format, LocalizedDateFormats.NON_BASIC_LATIN_PATTERN));
    this.literalMatches.addAll(punctuation);

    for (final char ch : chars) {
      matchRanges.addAll(this.rangesFor(format, ch));
    }

    // We need to replace ranges going down on start points and, for ranges sharing those
    // start points, by decreasing end points, so we sort them in reverse order.

    Collections.sort(matchRanges, LocalizedDateFormats.MATCH_ORDER);
    Logger.format("Template = %s | Initial Format = %s | Localized Format = %s", this.template, source.toPattern(),
        format);

    for (final MatchRange range : matchRanges) {
      Logger.format("About to replace the range: %s", range.describeReplacement(builder.toString()));

      // The literal that starts right where a removed component ends is deleted first. It lies
      // after the range, so its positions are still valid before the range itself is removed. For
      // "EEEE, MMMM", dropping "EEEE" also drops the comma.
      if (range.replacement.isEmpty()) {
        final MatchRange suffixRange = this.removeRangeAt(this.literalMatches, range.end, false);
        if (suffixRange != null) {
          builder.replace(suffixRange.start, suffixRange.end, "");
          Logger.format("Just removed the suffixed literal range %s. Resulting format = %s", suffixRange.toString(),
              builder.toString());
        }
      }

      builder.replace(range.start, range.end, range.replacement);
      Logger.format("Just replaced the range %s. Resulting format = %s", range.toString(), builder.toString());

      // Literals starting at or after this range may now sit at shifted positions, so they are
      // dropped from the list.
      this.removeRangeAt(this.literalMatches, range.start, false);

      if (range.replacement.isEmpty()) {
        // Punctuation that ends exactly where the removed component started is deleted. Nothing
        // before range.start has shifted, so its positions still hold.
        final MatchRange prefixRange = this.removeRangeAt(punctuation, range.start, true);
        if (prefixRange != null) {
          Logger.format("About to remove the prefixed punctuation range %s.", prefixRange.describeReplacement(builder
              .toString()));
          builder.replace(prefixRange.start, prefixRange.end, "");
          Logger.format("Resulting format = %s", builder.toString());

          this.removeRangeAt(this.literalMatches, prefixRange.start, false);
        }
      }
    }

    Logger.format("Modified localized format = %s", builder.toString());

    final String best = LocalizedDateFormats.cleanPattern(builder.toString());
    Logger.format("Final best fit format = %s", best);
    return best;
  }

  /**
   * Answers the time format best suited for the instance of this class
   *
   * @return the time format for this instance
   */
  private String buildTimePattern() {
    String answer = "";
    final boolean timeMandatory = this.hasReplacement(LocalizedDateFormats.TIME_CHARS);

    if (!timeMandatory) {
      return answer;
    }

    // Time parts are cut from the locale's LONG time pattern. Only when that is not a
    // SimpleDateFormat are they assembled from the template's replacements; for example, "hh",
    // "mm", "SSS" and "z" give "hh:mm.SSS z".
    final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.LONG, this.locale);

    if (timeFormat instanceof SimpleDateFormat) {
      answer = this.localizeFormat((SimpleDateFormat) timeFormat, LocalizedDateFormats.TIME_CHARS);
    } else {
      final StringBuilder builder = new StringBuilder();

      final String millis = this.getReplacement('S');
      final String timezone = this.getReplacement('z');

      // Collect hours, minutes and seconds if those are present as
      // replacements in the initial template
      final List<String> bits = new ArrayList<String>();
      this.addReplacement(bits, 'h');
      this.addReplacement(bits, 'm');
      this.addReplacement(bits, 's');

      // There is one separator fewer than there are parts, so ":" only goes between them. With no
      // parts this is -1 and nothing is appended.
      int separators = bits.size() - 1;
      for (final String element : bits) {
        builder.append(element);
        if (separators > 0) {
          builder.append(":");
          --separators;
        }
      }

      if (millis != null) {
        builder.append(".");
        builder.append(millis);
      }

      if (timezone != null) {
        if (builder.length() > 0) {
          builder.append(" ");
        }
        builder.append(timezone);
      }

      answer = builder.toString();
    }

    return answer;
  }

  /**
   * Answers the date format best suited for the instance of this class
   *
   * @return a {@code Format} object derived from a {@code SimpleDateFormat} that
   * uses a collection of date time components suited for that particular
   * locale, or null if no such format could be created
   */
  private Format buildDatePattern() {
    String answer = "";
    final boolean dateMandatory = this.hasReplacement(LocalizedDateFormats.DATE_CHARS);

    if (!dateMandatory) {
      answer = "";
    } else {
      // Date parts come from the FULL date pattern. The fallback gives, for example, "EEE,
      // yyyy-MM-dd" from "EEE", "yyyy", "MM" and "dd".
      final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL, this.locale);

      if (dateFormat instanceof SimpleDateFormat) {
        answer = this.localizeFormat((SimpleDateFormat) dateFormat, LocalizedDateFormats.DATE_CHARS);
      } else {
        final StringBuilder builder = new StringBuilder();
        final String dayOfWeek = this.getReplacement('E');

        // Collect year, month and day of month if those are present as
        // replacements in the initial template
        final List<String> bits = new ArrayList<String>();
        this.addReplacement(bits, 'y');
        this.addReplacement(bits, 'M');
        this.addReplacement(bits, 'd');

        int separners = bits.size() - 1;
        if (dayOfWeek != null) {
          builder.append(dayOfWeek);
          if (!bits.isEmpty()) {
            builder.append(", ");
          }
        }
        for (final String element : bits) {
          builder.append(element);
          if (separners > 0) {
            builder.append("-");
            --separners;
          }
        }

        answer = builder.toString();
      }
    }

    // Date and time are joined with a space, and cleanPattern removes that space again when either
    // side is empty.
    answer = LocalizedDateFormats.cleanPattern(answer + " " + this.buildTimePattern());

    SimpleDateFormat best;
    // For Simplified Chinese, a pattern starting with the am/pm marker 'a' is built with
    // Traditional Chinese symbols.
    if (this.locale.equals(Locale.SIMPLIFIED_CHINESE) && answer.startsWith("a")) {
      best = new SimpleDateFormat(answer, Locale.TRADITIONAL_CHINESE);
    } else {
      // The pattern uses the locale's localized pattern letters. An invalid pattern makes
      // applyLocalizedPattern throw. The null returned then makes getFormat retry with English.
      try {
        best = new SimpleDateFormat("", this.locale);
        best.applyLocalizedPattern(answer);
      } catch (final Exception e) {
        e.getMessage();
        best = null;
      }
    }

    return best;
  }

  /**
   * Answers the best fit of the given Locale's preferred formatting for the
   * given base template.
   *
   * @param template the base pattern to use when searching for components to use
   * @param locale provides the date/time semantics
   * @return an instance of Format that matches the best-fit Locale rendition of
   * the base pattern.
   */
  @SuppressLint("NewApi")
  public static Format getFormat(final String template, Locale locale) {
    if (locale == null) {
      locale = Locale.getDefault();
    }

    // The key is the locale then the template, for example "en_US|MMMd". Every caller with the
    // same key gets the same cached Format instance, so a change to it affects all of them.
    final String useCase = String.format("%s|%s", locale.toString(), template);
    Format localizedFormat = LocalizedDateFormats.FORMAT_CACHE.get(useCase);

    if (localizedFormat == null) {
      // Below API 18 the pattern is built here. From 18 on, the platform's getBestDateTimePattern
      // is used, which is why the NewApi lint warning is suppressed.
      if (Build.VERSION.SDK_INT < 18) {
        final LocalizedDateFormats builder = new LocalizedDateFormats(template, locale);

        localizedFormat = builder.buildDatePattern();

        // A null result is retried once with English.
        if (localizedFormat == null) {
          final LocalizedDateFormats compatBuilder = new LocalizedDateFormats(template, Locale.ENGLISH);

          localizedFormat = compatBuilder.buildDatePattern();
        }
      } else {
        final String bestFitPattern = android.text.format.DateFormat.getBestDateTimePattern(locale, template);
        SimpleDateFormat newFormat;

        // Same Simplified Chinese rule as in buildDatePattern.
        if (locale.equals(Locale.SIMPLIFIED_CHINESE) && bestFitPattern.startsWith("a")) {
          newFormat = new SimpleDateFormat(bestFitPattern, Locale.TRADITIONAL_CHINESE);
        } else {
          newFormat = new SimpleDateFormat(bestFitPattern, locale);
        }
        localizedFormat = newFormat;
      }

      LocalizedDateFormats.FORMAT_CACHE.put(useCase, localizedFormat);
    }

    return localizedFormat;
  }

  /**
   * Answers the best fit of the default Locale's preferred formatting for the
   * given base template.
   *
   * @param template the base pattern to use when searching for components to use
   * @return an instance of Format that matches the best-fit Locale rendition of
   * the base pattern.
   */
  public static Format getFormat(final String template) {
    return LocalizedDateFormats.getFormat(template, Locale.getDefault());
  }
}
