package com.ads.core;

/**
 * Static, so the values are shared by every request in the process. Each is null until set.
 */
public class UserInfo {
	private static Gender gender = null;
	private static Integer yearOfBirth = null;

    /**
	 * Returns the year of birth of the user
	 *
	 * @return yearOfBirth
	 */
	public static Integer getYearOfBirth() {
		return yearOfBirth;
	}

    /**
	 * Returns the gender of the user
	 *
	 * @return the selected gender
	 */
	public static Gender getGender() {
		return gender;
	}

    /**
	 * Defines an Enumeration type for the possible Gender categories
	 */
	public enum Gender {
		MALE("M"),
		FEMALE("F"),
		OTHER("O");

		private final String code;

		Gender(final String code) {
			this.code = code;
		}

		/**
		 * The request JSON carries this one-letter code, not the constant name.
		 */
		@Override
		public String toString() {
			return code;
		}
	}
}
