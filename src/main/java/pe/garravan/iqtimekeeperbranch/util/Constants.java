package pe.garravan.iqtimekeeperbranch.util;

public final class Constants {

    /**
     * Preferences key of the user who set the kiosk up.
     */
    public static final String CURRENT_USER = "sp_current_user";

    private Constants() {
    }
}
