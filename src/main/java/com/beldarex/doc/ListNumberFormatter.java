/*
 * Static helpers turn a list item's number into the text shown for it. format picks a helper by
 * the nfc code, and each helper falls back to plain decimal for numbers it cannot write.
 */
package com.beldarex.doc;

/**
 * The text of a list number in a Word number format (the list level's nfc code).
 */
public class ListNumberFormatter {
	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] ROMAN_DIGITS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
	private static final String CHINESE_DIGITS = "\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d";

	/**
	 * number in format: 0 decimal, 1 and 2 upper and lower roman, 3 and 4 upper and lower letters
	 * (27 is "AA"), 5 ordinal ("1st"), 22 decimal with a leading zero, 23 a bullet, 11, 33, 37 and 39
	 * counting in Chinese numerals; any other format is decimal.
	 */
	public static String format(int number, int format) {
		switch (format) {
		case 1:
			return roman(number);
		case 2:
			return roman(number).toLowerCase();
		case 3:
			return letters(number);
		case 4:
			return letters(number).toLowerCase();
		case 5:
			return number + ordinalSuffix(number);
		case 22:
			return number < 10 ? "0" + number : String.valueOf(number);
		case 23:
			return "\u25CF";
		case 11:
		case 33:
		case 37:
		case 39:
			return chinese(number);
		default:
			return String.valueOf(number);
		}
	}

	private static String roman(int number) {
		if (number <= 0)
			return String.valueOf(number);
		// Works greedily from the largest value down, with the two-letter pairs covering
		// subtraction: 1994 takes M, CM, XC and IV and gives "MCMXCIV"; zero and negatives stay
		// decimal.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ROMAN_VALUES.length; i++) {
			for (; number >= ROMAN_VALUES[i]; number -= ROMAN_VALUES[i])
				sb.append(ROMAN_DIGITS[i]);
		}
		return sb.toString();
	}

	/** A letter repeated: 1 "A", 26 "Z", 27 "AA", 28 "BB". */
	private static String letters(int number) {
		if (number <= 0)
			return String.valueOf(number);
		// The letter cycles every 26 and repeats once more for each full cycle: 53 gives 52 % 26 =
		// 0, so 'A', and 52 / 26 + 1 = 3 letters, so "AAA".
		char c = (char) ('A' + (number - 1) % 26);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i <= (number - 1) / 26; i++)
			sb.append(c);
		return sb.toString();
	}

	private static String ordinalSuffix(int number) {
		int n = number % 100;
		// Eleven to thirteen in each hundred take "th" before the last-digit rule applies: 112
		// gives "112th", but 122 gives "122nd".
		if (n >= 11 && n <= 13)
			return "th";
		switch (number % 10) {
		case 1:
			return "st";
		case 2:
			return "nd";
		case 3:
			return "rd";
		default:
			return "th";
		}
	}

	/** Chinese counting below 100: 10 "十", 12 "十二", 20 "二十", 21 "二十一". */
	private static String chinese(int number) {
		if (number < 0 || number >= 100)
			return String.valueOf(number);
		if (number < 10)
			return String.valueOf(CHINESE_DIGITS.charAt(number));
		// The ten sign is preceded by a tens digit only from 20 up, and followed by a units digit
		// unless that digit is 0; each digit is the character of CHINESE_DIGITS at its index.
		String s = (number >= 20 ? String.valueOf(CHINESE_DIGITS.charAt(number / 10)) : "") + "\u5341";
		return number % 10 == 0 ? s : s + CHINESE_DIGITS.charAt(number % 10);
	}
}
