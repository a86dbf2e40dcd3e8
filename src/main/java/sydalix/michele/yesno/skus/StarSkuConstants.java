package sydalix.michele.yesno.skus;

/** The single-star SKUs: each field's name is the SKU and the name of its drawable. */
public class StarSkuConstants {
	public static final String yn_star_60_medium = "yn_star_60_medium";
	public static final String yn_star_50_small = "yn_star_50_small";
}
