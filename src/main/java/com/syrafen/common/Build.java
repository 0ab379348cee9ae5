/*
 * Compile-time constants for a debug flag, the update server address, and the paths, long sizes,
 * temp file names and download URLs of the jacek and maja files in IVO1 and IVO2 sets.
 */
package com.syrafen.common;

public final class Build
{
    /**
     * These are constant expressions, so Java inlines them into the classes that use them, and
     * those classes must be recompiled after a change.
     */
    public static final boolean DEBUG            = false;
    public static final String  SERVER           = "http://updates.example";
    public static final String  VERSIONS_URL     = SERVER + "/versions.txt";
    public static final String  IVO1FILE_JACEK   = "/Seldelio/ivona/vox_pl_jacek22v";
    public static final String  IVO1FILE_MAJA    = "/Seldelio/ivona/vox_pl_maja22v";
    public static final long    IVO1_JACEK_SIZE  = 46886851;
    public static final long    IVO1_MAJA_SIZE   = 76316749;
    public static final String  IVO_SERVER       = "http://files.example/voices/";
    public static final String  IVO2_FOLDER      = "/Mowik/ivona/i2";
    /**
     * Built from IVO2_FOLDER, giving "/Mowik/ivona/i2/vox_pl_jacek22v".
     */
    public static final String  IVO2FILE_JACEK   = IVO2_FOLDER + "/vox_pl_jacek22v";
    public static final String  IVO2FILE_MAJA    = IVO2_FOLDER + "/vox_pl_maja22v";
    public static final long    IVO2_JACEK_SIZE  = 44461817;
    public static final long    IVO2_MAJA_SIZE   = 73777658;
    public static final String  IVO2_TEMP_FILE_JACEK = "seldelio_vc_j.tmp";
    public static final String  IVO2_TEMP_FILE_MAJA  = "seldelio_vc_m.tmp";

    public static final String  PKG              = "com.syrafen.spboard";
    
    // sciezki url'e
    public static final String  IVO2_JACEK_URL   = IVO_SERVER + "/ivona/i2/vox_pl_jacek22v";
    public static final String  IVO2_MAJA_URL    = IVO_SERVER + "/ivona/i2/vox_pl_maja22v";
    
    /**
     * These hold exactly the same strings as IVO2_JACEK_URL and IVO2_MAJA_URL.
     */
    public static final String  IVO2_JACEK       = IVO_SERVER + "/ivona/i2/vox_pl_jacek22v";
    public static final String  IVO2_MAJA        = IVO_SERVER + "/ivona/i2/vox_pl_maja22v";
}
