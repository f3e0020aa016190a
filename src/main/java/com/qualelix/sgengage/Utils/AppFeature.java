/*
 * Integer codes, 0 to 7, for the feature set a user is given, from attendance only to all. They
 * are distinct codes, not flags to combine: 4 plus 2 is 6, which means messenger with BD.
 */
package com.qualelix.sgengage.Utils;

public class AppFeature {
    public final static int ATTENDANCE_ONLY = 0;
    public final static int SG_BD_ONLY=1;
    public final static int SG_LEADS_ONLY = 2;
    public final static int BD_AND_LEADS = 3;
    public final static int MESSENGER_ONLY = 4;
    public final static int MESSENGER_AND_LEADS = 5;
    public final static int MESSENGER_AND_BD = 6;
    public final static int ALL = 7;
}
