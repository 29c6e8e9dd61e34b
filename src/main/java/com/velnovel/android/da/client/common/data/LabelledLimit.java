package com.velnovel.android.da.client.common.data;

/**
 * The Class LabelledLimit.
 */
public final class LabelledLimit
{
  
  /**
   * Instantiates a new labelled limit.
   *
   * @param countInput the count
   * @param labelInput the label
   * @param limitInput the limit
   */
  public LabelledLimit(int countInput, String labelInput, int limitInput)
  {
      // Values are stored as given, with no checks. The constructor always overwrites the field
      // defaults.
      count = countInput;
      label = labelInput;
      limit = limitInput;
  }

  /** The count. */
  public int count = 0;
  
  /** The label. */
  public String label;

  /** The limit. */
  public int limit = 0;
}
