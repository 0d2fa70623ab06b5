package com.telsaro.ayatruqyahsebagaipendinding;

/**
 * One playlist track, as the four Audio107472 resource arrays give it.
 */
final class Track {
	final String file;
	final String title;
	final String description;
	final String type;

	Track(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
