package app.contacts;

/**
 * The app's vector and picture resources ("vmg_" drawables) by name, as
 * ResourceUtils.getDrawableByName reads them; the VMG screen lists these fields.
 */
public class VmgConstants {
    public static final String vmg_preloader = "@drawable;vmg_preloader";
    public static final String vmg_empty = "@drawable;vmg_empty";
    public static final String vmg_app_close = "@drawable;vmg_app_close";
    public static final String vmg_ic_arrow_back = "@drawable;vmg_ic_arrow_back";
    public static final String vmg_main_menu_item_about = "@drawable;vmg_main_menu_item_about";
}
