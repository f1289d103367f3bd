/*
 * Holds a list of named transmission lines, each a name plus five numbers (Zo, VF, k0, k1, k2 in
 * the file format's order), and lets callers list entries, look them up exactly, or match them by
 * words. The list starts as a copy of the built-in table. augment rebuilds it from that table and
 * reorders it, then merges in lines from a user text file parsed by processFile. processFile can
 * put new entries at the front or replace entries with the same name. getDatabaseOptions and
 * newGetOptions build selection lists of fixed option strings followed by the current entry names,
 * and findBestMatch keeps a static cache of results that lasts across calls.
 */
package elvatro;

import jalnobex.GBL;
import jalnobex.SCMath;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import utilities.FileLines;
import utilities.S;
import utilities.WarningFrame;

/**
 * Transmission line database: built-in entries, optionally augmented from a user file.
 */
public class Database {
    /**
     * Maps each exact hint string given to findBestMatch to the entry it matched. Keys are not
     * normalized, so "LMR 400" and "lmr  400" are cached separately, and a hint that matches
     * nothing is never stored.
     */
    static HashMap<String,Entry> cache = new HashMap<String,Entry>();
    
    /**
     * Built-in rows use the same field order as the file format: name, Zo, VF, k0, k1, k2; a few
     * rows pass one more integer. Row order matters because find and findBestMatch return the
     * first hit. This array must stay declared above entries: static fields initialize top to
     * bottom, and entries copies it. augment also rebuilds from this array, not from entries.
     */
    static Entry[] elvatroEntries = new Entry[] {
            new Entry("Andrew Braided  (CNT-100)",50.000,0.66000,0.352647,0.691672,0.001106),
            new Entry("Andrew Braided  (CNT-195)",50.000,0.80000,0.108574,0.363325,0.000299),
            new Entry("Andrew Braided  (CNT-240)",50.000,0.83000,0.062452,0.260761,0.000000),
            new Entry("Andrew Braided  (CNT-300)",50.000,0.83000,0.039521,0.201307,0.000000),
            new Entry("Andrew Braided  (CNT-400)",50.000,0.85000,0.026753,0.131386,0.000000),
            new Entry("Andrew Braided  (CNT-600)",50.000,0.87000,0.015027,0.082774,0.000059),
            new Entry("Andrew Heliax  (LDF4-50A)",50.000,0.88000,0.008946,0.064142,0.000193),
            new Entry("Andrew Heliax  (LDF5-50A)",50.000,0.89000,0.005906,0.034825,0.000153),
            new Entry("Andrew Heliax   (LDF6-50)",50.000,0.89000,0.003561,0.022861,0.000131),
            new Entry("Belden 1694A     (RG-6/U) N0AAA",75.000,0.82000,0.053000,0.200000,0.000000),
            new Entry("Belden 7915A     (RG-6/U) N0AAA",75.000,0.83000,0.053000,0.200000,0.000000),
            new Entry("Belden 8215     (RG-6A/U) N0AAA",75.000,0.66000,0.000000,0.250000,0.002000,10),
            new Entry("Belden 9116      (RG-6/U) N0AAA",75.000,0.83000,0.000000,0.210000,0.000000,30),
            new Entry("Belden 8237      (RG-8/U) N0AAA",52.000,0.66000,0.026000,0.190000,0.001500),
            new Entry("Belden 9251      (RG-8/U) N0AAA",52.000,0.66000,0.026000,0.190000,0.001500),
            new Entry("Belden 9913      (RG-8/U) N0AAA",50.000,0.84000,0.023000,0.140000,0.000150),
            new Entry("Belden 9914      (RG-8/U) N0AAA",50.000,0.82000,0.020000,0.140000,0.000150),
            new Entry("Belden 9913F7    (RG-8/U) N0AAA",52.000,0.85000,0.024000,0.150000,0.000150),
            new Entry("Belden 9258       (RG-8X) N0AAA",50.000,0.82000,0.066000,0.290000,0.002000),
            new Entry("Belden 8213     (RG-11/U) N0AAA",75.000,0.84000,0.021000,0.120000,0.001500),
            new Entry("Belden 8238     (RG-11/U) N0AAA",75.000,0.66000,0.042000,0.200000,0.000800),
            new Entry("Belden 8261    (RG-11A/U) N0AAA",75.000,0.66000,0.042000,0.200000,0.000800),
            new Entry("Belden 9212     (RG-11/U) N0AAA",75.000,0.66000,0.042000,0.200000,0.000800),
            new Entry("Belden 8219    (RG-58A/U) N0AAA",53.500,0.73000,0.100000,0.390000,0.005500),
            new Entry("Belden 8240    (RG-58A/U) N0AAA",51.500,0.66000,0.120000,0.320000,0.004800),
            new Entry("Belden 8259    (RG-58A/U) N0AAA",50.000,0.66000,0.130000,0.440000,0.009200),
            new Entry("Belden 8262    (RG-58C/U) N0AAA",50.000,0.66000,0.130000,0.400000,0.008700),
            new Entry("Belden 9201     (RG-58/U) N0AAA",52.000,0.66000,0.130000,0.320000,0.004800),
            new Entry("Belden 9659     (RG-59/U) N0AAA",75.000,0.78000,0.100000,0.290000,0.001500),
            new Entry("Belden 8212     (RG-59/U) N0AAA",75.000,0.78000,0.000000,0.310000,0.001000,10),
            new Entry("Belden 8241     (RG-59/U) N0AAA",75.000,0.66000,0.000000,0.330000,0.001500,10),
            new Entry("Belden 8263    (RG-59B/U) N0AAA",75.000,0.66000,0.000000,0.330000,0.001500,10),
            new Entry("Belden 9269    (RG-62A/U) N0AAA",93.000,0.84000,0.000000,0.270000,0.000100,1),
            new Entry("Belden 9857     (RG-63/U) N0AAA",125.000,0.84000,0.000000,0.150000,0.001000,1),
            new Entry("Belden 83242  (RG-142B/U) N0AAA",50.000,0.70000,0.000000,0.350000,0.002000,1),
            new Entry("Belden 7805    (RG-174/U) N0AAA",50.000,0.66000,0.340000,0.690000,0.001300),
            new Entry("Belden 8216    (RG-174/U) N0AAA",50.000,0.66000,0.000000,0.760000,0.009200,30),
            new Entry("Belden 83265   (RG-178/U) N0AAA",50.000,0.69500,0.000000,1.400000,0.001000,10),
            new Entry("Belden 83269  (RG-188A/U) N0AAA",50.000,0.69500,0.000000,0.810000,0.003000,10),
            new Entry("Belden 8267    (RG-213/U) N0AAA",50.000,0.66000,0.025000,0.170000,0.002500),
            new Entry("Belden 8268    (RG-214/U) N0AAA",50.000,0.66000,0.021000,0.170000,0.002500),
            new Entry("Belden 84303   (RG-303/U) N0AAA",50.000,0.69500,0.000000,0.340000,0.002800,1),
            new Entry("Belden 84316   (RG-316/U) N0AAA",50.000,0.69500,0.000000,0.810000,0.003000,10),
            new Entry("CommScope  2427K   (RG-8)",50.000,0.84000,0.020151,0.136083,0.001562),
            new Entry("CommScope 3227     (RG-8)",50.000,0.84000,0.020151,0.123024,0.000460),
            new Entry("CommScope 830BM  (75ohm) aprox",75.000,0.84000,0.020151,0.750000,0.000030),
            new Entry("Davis RF      (Bury-Flex)",50.000,0.82000,0.025189,0.154616,0.000000),
            new Entry("Radioware     (RG-6)",75.000,0.82000,0.063697,0.196827,0.000257),
            new Entry("Radioware    (RG-8X)",50.000,0.78000,0.466609,0.316133,0.003738),
            new Entry("Radioware    (RG-11)",75.000,0.78000,0.178674,0.130375,0.001802),
            new Entry("Radioware    (RG-58)",50.000,0.66000,0.129420,0.403626,0.008667),
            new Entry("Radioware   (RG-174)",50.000,0.66000,2.108132,0.868020,0.002986),
            new Entry("Radioware   (RG-213)",50.000,0.66000,0.025189,0.199693,0.002006),
            new Entry("Radioware  (RF-9913)",50.000,0.84000,0.186127,0.123263,0.000541),
            new Entry("Radioware (RF-9914F)",50.000,0.83000,0.298145,0.140867,0.000557),
            new Entry("Tandy Cable  (RG-8X)",50.000,0.78000,0.069487,0.316119,0.002984),
            new Entry("Tandy Cable  (RG-58)",50.000,0.66000,0.138974,0.378678,0.003754),
            new Entry("Tandy Cable  (RG-59)",75.000,0.66000,0.191090,0.300255,0.000076),
            new Entry("Times     (LMR-100A)",50.000,0.66000,0.786073,0.709385,0.001766),
            new Entry("Times      (LMR-195)",50.000,0.76000,0.108574,0.358541,0.000424),
            new Entry("Times      (LMR-200)",50.000,0.83000,0.089117,0.326439,0.000172),
            new Entry("Times      (LMR-240)",50.000,0.84000,0.061583,0.239481,0.000447),
            new Entry("Times   (LMR-240-UF)",50.000,0.84000,0.070964,0.293214,0.000307),
            new Entry("Times   (LMR-240-75)",75.000,0.84000,0.081010,0.232188,0.000260),
            new Entry("Times      (LMR-300)",50.000,0.85000,0.037610,0.196637,0.000181),
            new Entry("Times      (LMR-400)",50.000,0.85000,0.026405,0.124805,0.000187),
            new Entry("Times   (LMR-400-UF)",50.000,0.85000,0.023626,0.147204,0.000315),
            new Entry("Times   (LMR-400-75)",75.000,0.85000,0.024031,0.112936,0.000374),
            new Entry("Times      (LMR-500)",50.000,0.86000,0.018154,0.094339,0.000332),
            new Entry("Times      (LMR-600)",50.000,0.87000,0.015027,0.072828,0.000353),
            new Entry("Times   (LMR-600-UF)",50.000,0.87000,0.014158,0.093622,0.000237),
            new Entry("Times   (LMR-600-75)",75.000,0.87000,0.014998,0.070230,0.000260),
            new Entry("Times      (LMR-900)",50.000,0.87000,0.009468,0.055074,0.000065),
            new Entry("Times     (LMR-1200)",50.000,0.88000,0.005993,0.038836,0.000143),
            new Entry("Times     (LMR-1700)",50.000,0.89000,0.004169,0.022220,0.000275),
            new Entry("Wireman (CQ102)     (RG-8)",50.000,0.84000,0.023452,0.131438,0.000000),
            new Entry("Wireman (CQ106)     (RG-8)",50.000,0.82000,0.025623,0.164155,0.000000),
            new Entry("Wireman (CQ1000)    (RG-8)",50.000,0.85000,0.025189,0.131439,0.000000),
            new Entry("Wireman (CQ116)     (RG-8X)",50.000,0.78000,0.066013,0.242334,0.003309),
            new Entry("Wireman (CQ117)     (RG-8X)",50.000,0.72000,0.066013,0.327886,0.001195),
            new Entry("Wireman (CQ118)     (RG-8X)",50.000,0.80000,0.063407,0.239480,0.001934),
            new Entry("Wireman (CQ124)     (RG-58)",50.000,0.66000,0.255365,0.482485,0.000295),
            new Entry("Wireman (CQ129FF)   (RG-58)",52.000,0.78000,0.126112,0.473162,0.000000),
            new Entry("Wireman (CQ113)    (RG-213)",50.000,0.66000,1.104626,0.120013,0.001291),
            new Entry("Wireman (CQ142A)   (RG-217)",50.000,0.66000,0.024494,0.152518,0.000171),
            new Entry("UTP (Cat 3)",100.000,0.61000,0.247548,0.683349,0.083457),
            new Entry("UTP (Cat 5E)",100.000,0.61000,0.247548,0.612538,0.006121),
            new Entry("UTP (Cat 6)",100.000,0.61000,0.247548,0.591814,0.000360),
            new Entry("(STP-A 150)",150.000,0.61000,0.101335,0.326196,0.006211),
            new Entry("Wireman (551 LL)",400.000,0.90200,0.249956,0.044559,0.001200),
            new Entry("Wireman (552 LL)",380.000,0.91800,0.355771,0.041126,0.001000),
            new Entry("Wireman (553 LL)",395.000,0.90200,0.077708,0.078862,0.000900),
            new Entry("Wireman (554 LL)",360.000,0.93000,0.149143,0.043640,0.001700),
            new Entry("Wireman (551 LL) (ice/snow)",390.000,0.86400,0.256365,0.045702,0.086984),
            new Entry("Wireman (552 LL) (ice/snow)",365.000,0.88300,0.370392,0.042816,0.077033),
            new Entry("Wireman (553 LL) (ice/snow)",380.000,0.86900,0.080775,0.081975,0.069739),
            new Entry("Wireman (554 LL) (ice/snow)",350.000,0.88700,0.153404,0.044887,0.092957),
            new Entry("Generic (300 Tubular)",300.000,0.80000,0.021715,0.092240,0.001089),
            new Entry("Generic (450 Window)",450.000,0.91000,0.009651,0.022439,0.000459),
            new Entry("Generic (600 Open)",600.000,0.92000,0.003619,0.019219,0.000090),
            new Entry("Ideal (lossless) 50 ohm",50.000,0.66000,0.000000,0.000000,0.000000),
            new Entry("Ideal (lossless) 75 ohm",75.000,0.66000,0.000000,0.000000,0.000000),


            new Entry("Ellison (RG-217) n0ddd",            50  ,0.659, 0.0999,0.1148,0.00391),
            
            new Entry("Belden 8215     (RG-6A/U) K0BBB",             75.000,0.66000,0.375388,0.246660,0.002253),
            new Entry("Belden 7915A  (RG-6/HDTV) K0BBB",             75.000,0.83000,0.063697,0.195292,0.000071),
            new Entry("Belden 9116   (RG-6/CATV) K0BBB",             75.000,0.83000,0.615093,0.196584,0.000190),
            
            new Entry("Belden 8237      (RG-8/U) K0BBB",             52.000,0.66000,0.025891,0.185562,0.001357),
            new Entry("Belden 9251      (RG-8/U) K0BBB",             52.000,0.66000,0.025891,0.185562,0.001357),
            new Entry("Belden 9913      (RG-8/U) K0BBB",             50.000,0.84000,0.402115,0.129373,0.000223),
            new Entry("Belden 9913F7    (RG-8/U) K0BBB",             52.000,0.85000,0.024220,0.158114,0.000000),
            new Entry("Belden 9914      (RG-8/U) K0BBB",             50.000,0.82000,0.019978,0.139420,0.000000),
            new Entry("Belden 9258       (RG-8X) K0BBB",             50.000,0.82000,0.066013,0.288776,0.002125),
            new Entry("Belden 8213     (RG-11/U) K0BBB",             75.000,0.84000,0.190155,0.113867,0.001554),
            new Entry("Belden 8238     (RG-11/U) K0BBB",             75.000,0.66000,0.042271,0.199492,0.000720),
            new Entry("Belden 8261    (RG-11A/U) K0BBB",             75.000,0.66000,0.042271,0.199492,0.000720),
            new Entry("Belden 9212     (RG-11/U) K0BBB",             76.000,0.66000,0.041715,0.198907,0.000803),
            new Entry("Belden 8219    (RG-58A/U) K0BBB",             53.500,0.73000,0.104718,0.398776,0.005265),
            new Entry("Belden 8240    (RG-58A/U) K0BBB",             51.500,0.66000,0.118904,0.321239,0.004695),
            new Entry("Belden 8259    (RG-58A/U) K0BBB",             50.000,0.66000,0.129420,0.436326,0.009218),
            new Entry("Belden 8262    (RG-58C/U) K0BBB",             50.000,0.66000,0.129420,0.403833,0.008761),
            new Entry("Belden 9201     (RG-58/U) K0BBB",             52.000,0.66000,0.129453,0.320710,0.004718),
            new Entry("Belden 8212     (RG-59/U) K0BBB",             75.000,0.78000,0.603418,0.280797,0.002069),
            new Entry("Belden 8241     (RG-59/U) K0BBB",             75.000,0.66000,0.594885,0.319915,0.001754),
            new Entry("Belden 8263    (RG-59B/U) K0BBB",             75.000,0.66000,0.594885,0.319915,0.001754),
            new Entry("Belden 9269    (RG-62A/U) K0BBB",             90.000,0.84000,0.212804,0.271020,0.000073),
            new Entry("Belden 9857     (RG-63/U) K0BBB",            125.000,0.84000,0.147313,0.149965,0.000989),
            new Entry("Belden 83242  (RG-142B/U) K0BBB",             50.000,0.70000,0.187615,0.353181,0.001996),
            new Entry("Belden 7805    (RG-174/U) K0BBB",             50.000,0.66000,0.356990,0.690569,0.001356),
            new Entry("Belden 8216    (RG-174/U) K0BBB",             50.000,0.66000,2.156088,0.777862,0.008695),
            new Entry("Belden 83265  (RG-178B/U) K0BBB",             50.000,0.69500,3.098352,1.448062,0.000000),
            new Entry("Belden 83269  (RG-188A/U) K0BBB",             50.000,0.69500,0.865983,0.856815,0.001408),
            new Entry("Belden 8267    (RG-213/U) K0BBB",             50.000,0.66000,0.256179,0.154587,0.003135),
            new Entry("Belden 8268    (RG-214/U) K0BBB",             50.000,0.66000,0.020846,0.163915,0.002752),
            new Entry("Belden 84303   (RG-303/U) K0BBB",             50.000,0.70000,0.178929,0.338634,0.003147),
            new Entry("Belden 84316   (RG-316/U) K0BBB",             50.000,0.69500,1.189647,0.800401,0.003536),


            new Entry("Wireman (553 LL) (measured to 30MHz by N0AAA)",  390.000,0.90000,0.0,0.072000,0.0,14),
            
            new Entry("Belden8267Rev (RG-213)",50.0,0.66,0.07882,0.160553,0.002898),
            new Entry("Belden9913Rev (RG-8/U)",50.0,0.84,0.3451,0.1323,0.0001073),
            new Entry("M0CCC JSC1318 (WM551)",400,0.902,0.1049,0.0571,0.0008675),
            new Entry("N0AAA JSC1318 (WM551)",398,0.894,0.1417,0.04306,0.003111),
            new Entry("N0AAA JSC1317 (WM553)",395,0.902,0.2005,0.02366,0.005755),
            new Entry("CommScope FSJ2 3-8in Heliax (FSJ2)",50,0.83,0.02441,0.1167,0.000371),
            new Entry("CommScope LDF5-75 7-8in Heliax (LDF5-75)",75,0.89,0.004053,0.03416,0.0002436),
            new Entry("DXE 300LL (DXE 300LL)",272,0.88,0.334697,0.118123,0),
            new Entry("M&P (Airborne 5)",50,0.85,0.505775,0.293753,0),
            new Entry("M&P (Airborne 10)",50,0.87,0.185479,0.107696,0.000127),
            new Entry("M&P (M&P RG-58C)",50,0.66,0.407965,0.436919,0.003809),
            new Entry("M&P (M&P RG-213)",50,0.66,0.235,0.188,0.0009612),
            new Entry("M&P (M&P RG-214A)",50,0.66,0.328,0.1759,0.002196),
            new Entry("M&P (HyperFlex 10)",50,0.66,0.243804,0.111613,0.000630),
            new Entry("M&P (UltraFlex 7)",50,0.83,0.321897,0.170329,0.000470),
            new Entry("M&P (UltraFlex 10)",50,0.83,0.246264,0.111624,0.000688),

        };

    /**
     * Five fixed option keys, which getDatabaseOptions lists in this order ahead of all database
     * names.
     */
    public static final String K0K1K2 = "k0k1k2";
    public static final String SIMPLIFIED = "simplified";
    public static final String BIMETAL = "bimetal";
    public static final String TWINLEAD = "twinlead";
    public static final String CCSCOAX = "ccsCoax";
    static String[] standardOptions = {K0K1K2,SIMPLIFIED,BIMETAL,TWINLEAD,CCSCOAX};
    
    /**
     * Returns the shared array itself, so a caller that writes into it changes the options that
     * later lists start with.
     */
    static String[] getStandardOptions() {return standardOptions; }
    /**
     * The result holds the five standard keys, then every entry name in current list order.
     */
    public static String[] getDatabaseOptions() {return newGetOptions(standardOptions); }
    
    /**
     * Builds a new array with the given strings first, then every entry name in list order, so its
     * length is including.length plus entries.size(). For example, with the five standard options
     * and 3 entries the result has length 8: indices 0-4 hold the options and 5-7 hold entries
     * 0-2. Names are read when this is called, so an array built before augment does not show its
     * changes.
     */
    public static String[] newGetOptions(String... including) {
        String[] result = new String[including.length+entries.size()];
        int i = 0;
        // i is declared outside both loops so the second loop picks up at the first free slot and
        // maps it back to entry index i minus including.length.
        for (; i < including.length; ++i) result[i] = including[i];
        for (;i  < result.length; ++i) result[i] = entries.get(i-including.length).name;
        return result;
    }

    // initialize off of static array
    static ArrayList<Entry> entries = new ArrayList<Entry>(Arrays.asList(elvatroEntries));
    
    /**
     * Exact, case-sensitive name match that returns the first entry in list order, or null when
     * none matches; a null name throws from equals.
     */
    public static Entry find(String name) {
        for (Entry e : entries) if (name.equals(e.name))  return e;
        return null;
    }

    /**
     * Returns the first entry, in list order, whose lowercased name contains every
     * whitespace-separated word of the hint as a substring, in any order. For example, "lmr 400"
     * gives the hints lmr and 400. Scanning the built-in order reaches Times (LMR-400) before
     * Times (LMR-400-UF), so the former wins. A hint with no words leaves match true for the first
     * entry, which is then returned and cached.
     */
    public static Entry findBestMatch(String hintString) {
        // The raw hint is looked up before any splitting, so only a repeat of the identical string
        // is served from the cache.
        Entry cached = cache.get(hintString);
        if (cached != null) return cached;
        
        // Splitting on single whitespace characters leaves empty strings wherever spaces repeat or
        // lead the hint. The next loop drops them and lowercases the rest to compare against
        // lowercased names.
        String[] hintArray = hintString.split("\\s");
        // clean the list
        ArrayList<String> hints = new ArrayList<String>();
        for (String part:hintArray) if (!part.equals("") && !part.matches("\\s+")) hints.add(part.toLowerCase());
        for (Entry e : entries) {
            // match starts true and turns false at the first hint not found, which ends the inner
            // loop early for that entry.
            boolean match = true;
            for (String hint : hints) {
                if (hint.equals("")) continue;
                int index = e.name.toLowerCase().indexOf(hint);
                match = (index >= 0);
                if (!match) break;
            }
            // Only hits are cached; a miss rescans the whole list on every call.
            if (match) {
                cache.put(hintString, e);
                return e;
            }
        }
        return null;
    }

    // file format is 1 line per database line
    // each line is probably delimeted with a comman (',')
    // e.g. "tLineDB name", "Zo", "VF", "k0", "k1", "k2"
    public static void augment(String fileName) {
        // Each call starts over from the built-in array, not from the current entries, so entries
        // from an earlier file are dropped before the new file is merged. Only rows whose builtIn
        // flag is set are taken.
        ArrayList<Entry> result = new ArrayList<Entry>();
        // move entries with a lower frequency limit to the end
        ArrayList<Entry> toEnd=  new ArrayList<Entry>();
        for (Entry e : elvatroEntries) {
            if (e.builtIn) {
            // Rows with a nonzero lowerMHz are collected here and appended after all others, and
            // each group keeps its table order.
            if (e.lowerMHz != 0) toEnd.add(e);
            else result.add(e);
            }
        }
        for (Entry e : toEnd) result.add(e);
        
        if (!fileName.equals("<none>")) { // <none> means no file to read
            File file = new File(fileName);
            // A file that is missing or unreadable shows a dialog and leaves the built-in list in
            // place. An IOException while reading does the same.
            if (file.exists() && file.canRead()) {
                try {
                    FileLines lines = new FileLines(fileName);
                    // processFile edits result in place and returns null after a bad line. result
                    // then keeps whatever the file added or replaced before that line, and later
                    // lines are never read.
                    ArrayList<Entry> maybe = processFile(result,lines);
                    if (maybe != null) result = maybe;
                } catch (IOException e) { GBL.doDialog("Can't read file:"+fileName); }
            }
            else GBL.doDialog("File Doesn't Exist:"+fileName);
        }
        // entries is replaced in every case, including after an error or when no file is given.
        entries = result;
    }
    public static final S myS = new S();
    /**
     * Merges user lines into result and returns that same list, or null as soon as one line is
     * malformed. A data line needs a quoted name followed by exactly five numbers. A name equal,
     * ignoring case, to an existing one replaces that entry in its position; a new name is
     * inserted near the front.
     */
    static ArrayList<Entry>  processFile(ArrayList<Entry> result,FileLines lines) {
        // New names go at 0, 1, 2 and so on in file order. With built-ins [A, B] and new lines X
        // then Y, the list becomes [X, Y, A, B]; replacements do not advance this index.
        int addIndex = 0; // location to add new entry
        // Set by an overwrite line and cleared after the next data line, whether or not that line
        // replaced anything, so it never carries past one entry.
        boolean overwriteOK = false;
        entry: for (String line: lines) {
            // Tested before the general comment check below, because an overwrite line also starts
            // with //. Spaces around the slashes are allowed, and anything may follow the word.
            if (line.matches("\\s*//\\s*overwrite.*")) {
                overwriteOK = true;
                continue entry;
            }
            // Only a truly empty line is skipped here; other // lines are skipped on the next
            // test.
            if ("".equals(line)) continue entry;
            if (line.matches("\\s*//.*")) continue entry;
            
            // comments and lead & trail/white not an issue
            // real lines must be a name with space delimited words in 'quotes'
            // Followed by a number list consisting of
            // "Zo", "VF", "k0", "k1", "k2" and separated by commas or spaces
            int firstQuote = line.indexOf("\"");
            if (firstQuote < 0) return bad ("Missing \"s around name",line);
            // firstQuote now points at the name's first character; a quote that ends the line
            // leaves nothing to read.
            ++firstQuote;
            if (firstQuote == line.length()) return bad("No name supplied",line);
            // Searching from the name's start keeps the opening quote from being found again.
            int secondQuote = line.indexOf("\"",firstQuote);
            if (secondQuote < 0) return bad("Missing second \"",line);
            String name = line.substring(firstQuote,secondQuote);
            // need to trim name
            name = name.replaceAll("^\\s*", "");
            name = name.replaceAll("\\s*$","");
            // Wrapping happens after trimming, so "  My Line " becomes "(My Line)". Matching
            // against existing entries uses this final name, so its inner spacing must equal the
            // built-in name exactly for a replacement to happen.
            if (name.indexOf("(") < 0) name = "("+name+")";
            // secondQuote now points just past the closing quote; if the line ends there, no
            // numbers can follow.
            ++secondQuote;
            if (secondQuote == line.length()) return bad("Expected Zo VF k0 k1 k2 ",line);
            // Starts one character after the closing quote and treats that character as the
            // separator, so for "X" 50,0.85,... the text read begins at 50.
            String numsStr = line.substring(secondQuote+1); // one gap after
            // Commas become spaces, whitespace runs collapse to one space, and the ends are
            // trimmed. So "50, 0.85 ,0.026,0.12,0.0002" splits into exactly five tokens.
            numsStr = numsStr.replaceAll(",", " ");
            numsStr = numsStr.replaceAll("\\s+"," ");
            numsStr = numsStr.replaceAll("^\\s*", "");
            numsStr = numsStr.replaceAll("\\s*$","");
            String[] numbers = numsStr.split("\\s");
            // Any count other than five rejects this line and ends processing of the file.
            if (numbers.length != 5) return bad("Expected 5 numbers got:"+numbers.length,line);
            Double[] nums = new Double[numbers.length];
            for (int i = 0; i < numbers.length; ++i) {
                // A null from the conversion marks a token it could not read and aborts the file.
                nums[i] = SCMath.unsafeEngToDouble(numbers[i]);
                if (nums[i] == null) return bad("Badly formed number:"+numbers[i]+" ",line);
            }
            // Arguments follow the number list: Zo, VF, k0, k1, k2.
            Entry entry = new Entry(name,nums[0],nums[1],nums[2],nums[3],nums[4]);
            // now find line in entry and convert/add to entries as appropriate
            for (Entry e : new ArrayList<Entry>(result)) {
                if (e.name.equalsIgnoreCase(entry.name)) {
                    if (!overwriteOK) {
                        // Without a preceding overwrite line the replacement still happens, but a
                        // warning with the old name is recorded.
                        WarningFrame.addWarn("tLineDB entry overwriting a previous entry", "\n    name:"+e.name);
                    }
                    int index = result.indexOf(e);
                    // Inserting at the old index pushes the old entry one place right before it is
                    // removed. For [A, B, C], replacing B gives [A, B', B, C], then [A, B', C].
                    if (index >= 0) result.add(index, entry);
                    // The new entry keeps its name, so find matches it. The removed entry is not
                    // renamed, as it may be a shared built-in entry that a later augment reuses.
                    result.remove(e);
                    overwriteOK = false;
                    continue entry;
                }
            }
            // When an overwrite line is followed by a name that matches nothing, a warning is
            // recorded and the entry is added as new anyway.
            if (overwriteOK) WarningFrame.addWarn("tLineDB entry for overwrite not found", "\n    name:"+entry.name);
            overwriteOK = false;
            result.add(addIndex++,entry);
        }
        return result;
    }
    /**
     * Shows the message with the offending line in a dialog. It returns null, which processFile
     * hands straight back so augment does not swap in a returned list.
     */
    static ArrayList<Entry> bad(String msg, String line) {
        GBL.doDialog("ERROR:"+msg+"\n"+line);
        return null;
    }
}
