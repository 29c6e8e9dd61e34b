package com.velnovel.android.da.service.engine.monitor.networkContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps a mobile country code (ITU-T E.212) to the lower-case ISO 3166 country code, the form
 * TelephonyManager reports network and SIM countries in.
 */
public final class PagerState
{
    private static final int[] MCCS = {
            202, 204, 206, 208, 212, 213, 214, 216, 218, 219, 220, 221,
            222, 225, 226, 228, 230, 231, 232, 234, 235, 238, 240, 242,
            244, 246, 247, 248, 250, 255, 257, 259, 260, 262, 266, 268,
            270, 272, 274, 276, 278, 280, 282, 283, 284, 286, 288, 290,
            292, 293, 294, 295, 297, 302, 308, 310, 311, 312, 313, 314,
            315, 316, 330, 332, 334, 338, 340, 342, 344, 346, 348, 350,
            352, 354, 356, 358, 360, 362, 363, 364, 365, 366, 368, 370,
            372, 374, 376, 400, 401, 402, 404, 405, 406, 410, 412, 413,
            414, 415, 416, 417, 418, 419, 420, 421, 422, 424, 425, 426,
            427, 428, 429, 430, 431, 432, 434, 436, 437, 438, 440, 441,
            450, 452, 454, 455, 456, 457, 460, 461, 466, 467, 470, 472,
            502, 505, 510, 514, 515, 520, 525, 528, 530, 536, 537, 539,
            540, 541, 542, 543, 544, 545, 546, 547, 548, 549, 550, 551,
            552, 553, 555, 602, 603, 604, 605, 606, 607, 608, 609, 610,
            611, 612, 613, 614, 615, 616, 617, 618, 619, 620, 621, 622,
            623, 624, 625, 626, 627, 628, 629, 630, 631, 632, 633, 634,
            635, 636, 637, 638, 639, 640, 641, 642, 643, 645, 646, 647,
            648, 649, 650, 651, 652, 653, 654, 655, 657, 658, 659, 702,
            704, 706, 708, 710, 712, 714, 716, 722, 724, 730, 732, 734,
            736, 738, 740, 742, 744, 746, 748, 750,
    };

    private static final String[] COUNTRIES = {
            "gr", "nl", "be", "fr", "mc", "ad", "es", "hu", "ba", "hr", "rs", "xk",
            "it", "va", "ro", "ch", "cz", "sk", "at", "gb", "gb", "dk", "se", "no",
            "fi", "lt", "lv", "ee", "ru", "ua", "by", "md", "pl", "de", "gi", "pt",
            "lu", "ie", "is", "al", "mt", "cy", "ge", "am", "bg", "tr", "fo", "gl",
            "sm", "si", "mk", "li", "me", "ca", "pm", "us", "us", "us", "us", "us",
            "us", "us", "pr", "vi", "mx", "jm", "gp", "bb", "ag", "ky", "vg", "bm",
            "gd", "ms", "kn", "lc", "vc", "cw", "aw", "bs", "ai", "dm", "cu", "do",
            "ht", "tt", "tc", "az", "kz", "bt", "in", "in", "in", "pk", "af", "lk",
            "mm", "lb", "jo", "sy", "iq", "kw", "sa", "ye", "om", "ae", "il", "bh",
            "qa", "mn", "np", "ae", "ae", "ir", "uz", "tj", "kg", "tm", "jp", "jp",
            "kr", "vn", "hk", "mo", "kh", "la", "cn", "cn", "tw", "kp", "bd", "mv",
            "my", "au", "id", "tl", "ph", "th", "sg", "bn", "nz", "nr", "pg", "to",
            "sb", "vu", "fj", "wf", "as", "ki", "nc", "pf", "ck", "ws", "fm", "mh",
            "pw", "tv", "nu", "eg", "dz", "ma", "tn", "ly", "gm", "sn", "mr", "ml",
            "gn", "ci", "bf", "ne", "tg", "bj", "mu", "lr", "sl", "gh", "ng", "td",
            "cf", "cm", "cv", "st", "gq", "ga", "cg", "cd", "ao", "gw", "sc", "sd",
            "rw", "et", "so", "dj", "ke", "tz", "ug", "bi", "mz", "zm", "mg", "re",
            "zw", "na", "mw", "ls", "bw", "sz", "km", "za", "er", "sh", "ss", "bz",
            "gt", "sv", "hn", "ni", "cr", "pa", "pe", "ar", "br", "cl", "co", "ve",
            "bo", "gy", "ec", "gf", "py", "sr", "uy", "fk",
    };

    private static final Map<Integer, String> COUNTRY_BY_MCC = new HashMap<Integer, String>(MCCS.length * 2);

    static
    {
        for (int i = 0; i < MCCS.length; i++)
        {
            COUNTRY_BY_MCC.put(MCCS[i], COUNTRIES[i]);
        }
    }

    private PagerState()
    {
    }

    /**
     * The country of the MCC, or null if the MCC is unknown.
     */
    public static String getCountryForMcc(int mcc)
    {
        return COUNTRY_BY_MCC.get(mcc);
    }

    /**
     * The country of an MCC given as text ("310"), or null if it is not a known MCC.
     */
    public static String getCountryForMcc(String mcc)
    {
        if (mcc == null)
        {
            return null;
        }
        try
        {
            return getCountryForMcc(Integer.parseInt(mcc.trim()));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
