package com.velnovel.android.da.common.util;

import android.annotation.SuppressLint;
import android.content.Context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;

/**
 * Data unit representation.
 * 
 */
public enum BinaryUnitType {
  /**
   * Units are powers of 1024 starting at mebibyte, with no byte or kibibyte unit. Labels double as
   * suffixes of "UnitOfMeasure_" resource names. Exbibyte (2^60) still fits in a long.
   */
  Mebibyte(1024l * 1024l, "MB"), Gibibyte(1024l * 1024l * 1024l, "GB"), 
  Tebibyte(1024l * 1024l * 1024l * 1024l,"TB"), 
  Pebibyte(1024l * 1024l * 1024l * 1024l * 1024l, "PB"), 
  Exbibyte(1024l * 1024l * 1024l * 1024l * 1024l * 1024l, "EB");

  /**
   * The number of bytes in this unit.
   */
  public final long bytes;
  
  /**
   * The string label associated to the units represented by this type.
   */
  public final String label;

  private BinaryUnitType(long bytes, String label) {
    this.bytes = bytes;
    this.label = label;
  }

  /**
   * Significant-digit pattern: 3 gives "@##", so 85.83 prints as "85.8". Grouping is off, so 1023
   * never becomes "1,023".
   */
  private static NumberFormat createDecimalFormat(int sigDigits) {
    RoundingMode roundingMode = RoundingMode.HALF_UP;
    // Zero or negative values are raised to 1, so the pattern always holds one "@".
    sigDigits = sigDigits > 0 ? sigDigits : 1;
    // The "@" significant-digit pattern is ICU syntax that only Android's java.text reads: round
    // to the significant digits first and print the plain number.
    final MathContext significant = new MathContext(sigDigits, roundingMode);
    DecimalFormat formatter = new DecimalFormat("0.##########") {
      @Override
      public StringBuffer format(double number, StringBuffer result, FieldPosition position) {
        return super.format(BigDecimal.valueOf(number).round(significant), result, position);
      }
    };
    formatter.setRoundingMode(roundingMode);
    formatter.setGroupingUsed(false);
    return formatter;
  }

  /**
   * <pre>
   * Return the unit type for the most appropriate unit to represent the given number of bytes.
   * 
   * Examples:
   *    unitFor(1024 * 1024) => Mebibyte
   *    unitFor(1024 * 1024 * 1024) => Gibibyte
   *    unitFor(1024 * 1024 - 1) => Mebibyte
   * </pre>
   * 
   * @param byteCount
   *          the number of bytes to consider.
   * @return the unit type most appropriate to represent the given number of bytes.
   */
  public static BinaryUnitType unitFor(long byteCount) {
    // Counts below one MiB, zero and negatives included, still return Mebibyte. The loop relies on
    // the constants being declared in ascending size.
    BinaryUnitType unitType = Mebibyte;
    for (BinaryUnitType type : BinaryUnitType.values()) {
      if (byteCount < type.bytes) {
        break;
      }
      unitType = type;
    }

    return unitType;
  }

  /**
   * Returns the most appropriate string representation to represent a given number of bytes.
   * 
   * <br />
   * <br />
   * e.g.,
   * 
   * <pre>
   * formatBytes(context, 90,000,000) => 85.8 MB
   * </pre>
   * 
   * @param localizationContext
   *          a context used to do proper localization of the resulting unit label. If this context is null, no localization is done and the function defaults to
   *          the English label.
   * @param bytes
   *          the number of bytes to represent as a string.
   * @return the most appropriate string representation to represent a given number of bytes.
   */
  public static String formatBytes(Context localizationContext, long bytes) {
    BinaryUnitType unitType = unitFor(bytes);
    return formatWithUnit(localizationContext, bytes, unitType, true);
  }

  /**
   * <pre>
   * Formats the number of bytes into a number with the given unit.  By default, the unit label is included for display purposes.  e.g.,
   * 
   * formatWithUnit(context, 999484372, BinaryUnitType.Mebibyte) => 953 MB
   * 
   * </pre>
   * @param localizationContext a context for label localization
   * @param bytes the number of bytes
   * @param unitType the unit type to use
   * @return the display unit
   */
  public static String formatWithUnit(Context localizationContext, long bytes,
      BinaryUnitType unitType) {
    return formatWithUnit(localizationContext, bytes, unitType, true);
  }

  /**
   * Formats the number of bytes into a number with the given unit.
   * 
   * <br />
   * <br />
   * e.g.,
   * 
   * <pre>
   * formatWithUnit(context,999484372, BinaryUnitType.Mebibyte, true) => 953 MB
   * formatWithUnit(context,999484372, BinaryUnitType.Mebibyte, false) => 953
   * </pre>
   * 
   * @param localizationContext
   *          the context for performing localization of the unit label
   * @param bytes
   *          the number of bytes to convert to the given unit
   * @param unitType
   *          the unit type
   * @param includeUnit
   *          determines whether or not the unit label should be included in the string returned
   * @return the formatted string consisting of a number plus the associated unit
   */
  @SuppressWarnings("incomplete-switch")
  public static String formatWithUnit(Context localizationContext, long bytes,
      BinaryUnitType unitType, boolean includeUnit) {

    double units = toUnits(bytes, unitType);
    NumberFormat formatter = null;

    switch (unitType) {
      case Mebibyte: {
        int sigDigits = 3;
        // Amounts under 0.9 MB round up to one fraction digit, so any positive usage shows as at
        // least "0.1 MB". For example, 1 byte becomes 0.1.
        if (units > 0 && units < 0.9) {
          sigDigits = 1;
          formatter = createNumberFormat(RoundingMode.UP, sigDigits);
        } else {
          // Values from 0.9 to 1, and zero or negative values, use a single significant digit.
          if (units < 1) {
            sigDigits = 1;
          } else if (units > 999) {
            sigDigits = 4;
          }
          formatter = createDecimalFormat(sigDigits);
        }
        break;
      }

      case Gibibyte:
      case Tebibyte:
      case Pebibyte:
      case Exbibyte: {
        int sigDigits = 3;
        // For GiB and up, values below 0.1 get one significant digit and values below 1 get two,
        // e.g. 0.456 GB gives "0.46".
        if (units < 0.1) {
          sigDigits = 1;
        } else if (units < 1) {
          sigDigits = 2;
        } else if (units > 999) {
          sigDigits = 4;
        }
        formatter = createDecimalFormat(sigDigits);
        break;
      }
      default:
        Logger.format("Unexpected type [%s]", unitType);
        break;
    }

    // Without a formatter only the label, or an empty string, is returned. Otherwise the number is
    // followed by the localized label, e.g. "85.8 MB".
    return formatter == null ? (includeUnit ? unitType.label : "") : includeUnit ? 
        String.format("%s %s", formatter.format((double) units), getUnitLabel(localizationContext, unitType)) : formatter.format((double) units);
  }

  /**
   * Formats the given number of bytes, <strong><em>in the given data unit type</em></strong>, with two decimal places. That is, the 
   * unit type passed is not an endpoint to keep the result to under a given width, but the unit that the
   * formatted string will end up being in.
   * 
   * @param context
   *          a context for label localization
   * @param bytes
   *          the number of bytes to format
   * @param unitType
   *          the target unit type
   * @return the formatted string
   */
  public static String formatFixed(Context context, long bytes, BinaryUnitType unitType) {
    double units = toUnits(bytes, unitType);
    // Always exactly two fraction digits with ties rounded down, e.g. 1.5 GiB gives "1.50 GB".
    NumberFormat formatter = createNumberFormat(RoundingMode.HALF_DOWN, 2);
    return String.format("%s %s", formatter.format(units), getUnitLabel(context, unitType));
  }

  /**
   * Parses a numeric string in the given unit type and returns the equivalent number of bytes represented by the string.
   * 
   * <br /><br />
   * <strong>Note:</strong> This method assumes the numeric string passed is in the given <code>BinaryUnitType</code>.
   * 
   * <br /><br />
   * e.g.,
   * <pre>
   * parseBytes("1.5", Mebibyte) => 1572864
   * parseBytes("2.0", Gibibyte) => 2147483648
   * </pre>
   * 
   * @param numberString
   *          the number string to format into bytes
   * @param unit
   *          the {@link BinaryUnitType} in which to interpret the number string
   * @return the number of bytes equivalent to the number string interpret in the specified {@link BinaryUnitType}
   */
  public static long parseBytes(String numberString, BinaryUnitType unit) {
    double result = 0.0d;
    try {
      // Parsing follows the default locale's separators and stops at the first non-numeric
      // character. A parse failure yields 0 bytes.
      NumberFormat formatter = NumberFormat.getInstance();
      Number number = formatter.parse(numberString);
      result = number.doubleValue();
    } catch (Exception e) {
      Logger.error(
          "BinaryUnitType",
          Logger.format("<--> stringToByteCount(%s, %s) => Error [%s]", numberString,
              unit.name(), e.getMessage()));
    }
    
    // Fractional bytes are truncated, and products beyond the long range saturate at
    // Long.MAX_VALUE.
    return (long) (result * unit.bytes);
  }

  /**
   * Returns the equivalent string representation of the label for the given unit type.
   *  
   * 
   * @param localizationContext
   *          the context used for doing localization on the label returned. If this context is null no localization is done and the English label is returned.
   * @param unit
   *          the unit type for which to retrieve the label.
   * 
   * @return the label text.
   */
  public static String getUnitLabel(Context localizationContext, BinaryUnitType unit) {
    return unit.getLocalizedLabel(localizationContext);
  }

  /**
   * Returns the string label for this unit type, localized for the given context.
   * 
   * @param context
   *          the context to use for localization. If null, no localization is done and the English label for this type is returned.
   * @return the localized string label corresponding to this unit type.
   */
  public final String getLocalizedLabel(Context context) {
    String label = this.label;
    if (context != null) {
      String unitOfMeasureResName = "UnitOfMeasure_" + this.label;
      int labelResId = context.getResources().getIdentifier(unitOfMeasureResName, "string",
          context.getPackageName());
      // With a context but no matching "UnitOfMeasure_<label>" string, the result is null, not the
      // English label.
      label = labelResId != 0 ? context.getString(labelResId) : null;
    }

    return label;
  }

  private static double toUnits(long bytes, BinaryUnitType unitType) {
    // Floating-point division, e.g. 1572864 bytes in Mebibyte gives 1.5.
    return (double) bytes / unitType.bytes;
  }

  @SuppressLint("NewApi")
  private static NumberFormat createNumberFormat(RoundingMode roundingMode, int precision) {
    NumberFormat formatter = NumberFormat.getInstance();
    formatter.setRoundingMode(roundingMode);
    formatter.setGroupingUsed(false);
    formatter.setMinimumFractionDigits(precision);
    formatter.setMaximumFractionDigits(precision);
    return formatter;
  }
  

}
