/*
 * Declares a final class that holds eight public int constants, with no methods or other state.
 */
package androidx.activity.result.contract.ML.iffftdxzgcththtcheifitc;

/**
 * Changing a value needs callers recompiled, since static final int constants are inlined where
 * they are used.
 */
public final class uqvsuupsbjubrwljjwmpsmplpyjqb {
    public static final int USXPRMLGZV = 353556440;
    public static final int UHLVLZITXV = 560908118;
    public static final int WIUCRSSORO = 244389340;
    public static final int RNYZBULDXP = 361374387;
    public static final int CKZIAIGFSJ = 721756484;
    public static final int UPZCPFMRTP = 363788595;
    public static final int DOKHEWSFNC = 1644692790;
    public static final int AOKWVKGDJH = -505228609;
}
