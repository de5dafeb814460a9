/*
 * Message identifiers and their display codes, held only as constants. Each MSGnnnn constant's
 * value is its own name. Each has a partner MSGnnnn_CODE whose value is the same last two digits
 * wrapped in "(PDCnn)", so MSG0007 pairs with "(PDC07)". Both sets run from 0001 to 0029 with no
 * gap.
 */
package com.dranobex.download.client.support;

public final class ApplicationMessages {

	/**
	 * Private, so no instance is ever created.
	 */
	private ApplicationMessages() {
	}

	// Message and Codes

	public static final String MSG0001 = "MSG0001";

	public static final String MSG0002 = "MSG0002";

	public static final String MSG0003 = "MSG0003";

	public static final String MSG0004 = "MSG0004";

	public static final String MSG0005 = "MSG0005";

	public static final String MSG0006 = "MSG0006";

	public static final String MSG0007 = "MSG0007";

	public static final String MSG0008 = "MSG0008";

	public static final String MSG0009 = "MSG0009";

	public static final String MSG0010 = "MSG0010";

	public static final String MSG0011 = "MSG0011";

	public static final String MSG0012 = "MSG0012";

	public static final String MSG0013 = "MSG0013";

	public static final String MSG0014 = "MSG0014";

	public static final String MSG0015 = "MSG0015";

	public static final String MSG0016 = "MSG0016";

	public static final String MSG0017 = "MSG0017";

	public static final String MSG0018 = "MSG0018";

	public static final String MSG0019 = "MSG0019";

	public static final String MSG0020 = "MSG0020";

	public static final String MSG0021 = "MSG0021";

	public static final String MSG0022 = "MSG0022";

	public static final String MSG0023 = "MSG0023";

	public static final String MSG0024 = "MSG0024";

	public static final String MSG0025 = "MSG0025";

	public static final String MSG0026 = "MSG0026";

	public static final String MSG0027 = "MSG0027";

	public static final String MSG0028 = "MSG0028";

	public static final String MSG0029 = "MSG0029";

	/**
	 * The only code with no number; it belongs to no MSG constant.
	 */
	public static final String PDC_CODE = "(PDC)";

	/**
	 * From here each code repeats its key's number. Keeping the pairs aligned means adding both an
	 * MSGnnnn and an MSGnnnn_CODE with matching digits.
	 */
	public static final String MSG0001_CODE = "(PDC01)";

	public static final String MSG0002_CODE = "(PDC02)";

	public static final String MSG0003_CODE = "(PDC03)";

	public static final String MSG0004_CODE = "(PDC04)";

	public static final String MSG0005_CODE = "(PDC05)";

	public static final String MSG0006_CODE = "(PDC06)";

	public static final String MSG0007_CODE = "(PDC07)";

	public static final String MSG0008_CODE = "(PDC08)";

	public static final String MSG0009_CODE = "(PDC09)";

	public static final String MSG0010_CODE = "(PDC10)";

	public static final String MSG0011_CODE = "(PDC11)";

	public static final String MSG0012_CODE = "(PDC12)";

	public static final String MSG0013_CODE = "(PDC13)";

	public static final String MSG0014_CODE = "(PDC14)";

	public static final String MSG0015_CODE = "(PDC15)";

	public static final String MSG0016_CODE = "(PDC16)";

	public static final String MSG0017_CODE = "(PDC17)";

	public static final String MSG0018_CODE = "(PDC18)";

	public static final String MSG0019_CODE = "(PDC19)";

	public static final String MSG0020_CODE = "(PDC20)";

	public static final String MSG0021_CODE = "(PDC21)";

	public static final String MSG0022_CODE = "(PDC22)";

	public static final String MSG0023_CODE = "(PDC23)";

	public static final String MSG0024_CODE = "(PDC24)";

	public static final String MSG0025_CODE = "(PDC25)";

	public static final String MSG0026_CODE = "(PDC26)";

	public static final String MSG0027_CODE = "(PDC27)";

	public static final String MSG0028_CODE = "(PDC28)";

	/**
	 * Last pair; MSG0029 and MSG0029_CODE close both ranges.
	 */
	public static final String MSG0029_CODE = "(PDC29)";

}
