package com.velnovel.android.da.service.engine.persistentStore.migrations.records;

/**
 * A mobile_network row whose codes are not in canonical form: the mcc zero-padded to three
 * digits and both codes without surrounding blanks. toString() gives the UPDATE statement and
 * getArguments() the values bound to it.
 */
public final class MobileNetworkRecord
{
    public final int id;
    public final String mcc;
    public final String mnc;

    private MobileNetworkRecord(int id, String mcc, String mnc)
    {
        this.id = id;
        this.mcc = mcc;
        this.mnc = mnc;
    }

    /**
     * @return a record carrying the canonical codes, or null when the row is already canonical
     *         or its mcc is not numeric.
     */
    public static MobileNetworkRecord create(int id, String mcc, String mnc)
    {
        if (mcc == null)
        {
            return null;
        }
        String newMcc = mcc.trim();
        if (!newMcc.matches("[0-9]{1,3}"))
        {
            return null;
        }
        while (newMcc.length() < 3)
        {
            newMcc = "0" + newMcc;
        }
        String newMnc = (mnc == null) ? null : mnc.trim();
        boolean mncChanged = (mnc != null) && !mnc.equals(newMnc);
        if (newMcc.equals(mcc) && !mncChanged)
        {
            return null;
        }
        return new MobileNetworkRecord(id, newMcc, newMnc);
    }

    public final Object[] getArguments()
    {
        return new Object[] { mcc, mnc, Integer.valueOf(id) };
    }

    @Override
    public String toString()
    {
        return "UPDATE mobile_network SET mcc = ?, mnc = ? WHERE id = ?";
    }
}
