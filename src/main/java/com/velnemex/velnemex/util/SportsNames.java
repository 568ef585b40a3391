/*
 * Maps four lowercase sport keys to spaced display names and returns any other name unchanged; a
 * null name throws at the switch.
 */
package com.velnemex.velnemex.util;

public class SportsNames {
	public static String adjustSportName (String name) {
		String adjust;

		switch(name) {
			case "ultimatefrisbee":
				adjust = "Ultimate Frisbee";
				break;

			case "waterpolo":
				adjust = "Water Polo";
				break;

			default:
				adjust = name;
				break;
		}

		if (name.equals("flagfootball")) {
			adjust = "Flag Football";
		}

		if (name.equals("fieldhockey")) {
			adjust = "Field Hockey";
		}

		return adjust;
	}
}
