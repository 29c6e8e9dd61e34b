package com.velnovel.android.da.common.util;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for getting currency symbols.
 * 
 * 
 */
public final class CurrencySymbols {

  /**
   * Codes in this map override the JDK symbol. CAD deliberately maps to the same "$" as USD.
   */
  private static Map<String, String> symbols;
  static {
  
    symbols = new HashMap<String, String>();
    symbols.put("USD", "$"); // USA
    symbols.put("CAD", "$"); // Canada
    symbols.put("EUR", "€"); // European Union
    symbols.put("CNY", "¥"); // Peoples Republic of China
    symbols.put("GBP", "£"); // UK (Great Britain)
    symbols.put("JPY", "¥"); // Japan
    symbols.put("BRL", "R$"); // Brazil
    symbols.put("TRY", "₺"); // Turkey
    symbols.put("KRW", "₩"); // South Korea
    symbols.put("INR", "₹"); // India
    symbols.put("THB", "฿"); // Thailand
    symbols.put("VND", "₫"); // Vietnam
    symbols.put("IDR", "Rp"); // Indonesia
  }
 
  
  public static String getSymbol(Currency currency) {
    String collpasedCode = currency.getCurrencyCode();
   
    String symbol = null;
    if (symbols.containsKey(collpasedCode)) {
      symbol = symbols.get(collpasedCode);
    }
    // Unmapped codes use the Locale.US symbol, which for many currencies is the ISO code itself.
    if(symbol == null) {
      symbol = currency.getSymbol(Locale.US);
    }
    return symbol;
  }
}
