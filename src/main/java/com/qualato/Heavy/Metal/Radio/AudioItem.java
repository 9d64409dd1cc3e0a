/*
 * Describes one playlist track and passes it between components as a Parcelable. Type decides how
 * the player opens it: assets through the app's assets, every other type by address. Whether two
 * items are the same track is decided by areSame, which compares address and title rather than
 * object identity.
 */
package com.qualato.Heavy.Metal.Radio;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its address is uri: a network address, or for an asset a path under the
 * app's assets (and under the playlist's folder when that is set).
 */
public class AudioItem implements Parcelable
{
	/**
	 * What a track is, named in a station's track_types array by the strings stream, file, asset and
	 * playlist (a .pls or .m3u link that is expanded into its streams).
	 */
	public enum Type
	{
		STREAM, FILE, ASSET, PLAYLIST;

		/** A live stream has no end and no length, so it is neither downloaded nor kept offline. */
		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** Throws IllegalArgumentException for a string that names no type. */
		static Type parse(String name)
		{
			// Upper-cased in Locale.US, so " playlist " gives PLAYLIST under any device locale,
			// including one whose upper-case i is not I.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * The constructor sets these fields together with type; artist, album, year and artUrl start
	 * null and are assigned directly.
	 */
	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String artUrl;
	public Type type;

	public AudioItem(String title, String uri, String description, Type type)
	{
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/** An item with no address, which is the same as no other item. */
	public static AudioItem empty()
	{
		// All fields are null, so areSame answers false even when the item is compared with
		// itself.
		return new AudioItem(null, null, null, null);
	}

	/** The same track: both present, with the same address and title. */
	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// A null title on both sides counts as equal through TextUtils.equals, but a null uri
		// never matches.
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri)
			&& TextUtils.equals(a.title, b.title);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/** An asset's path in the assets: under the playlist's folder when it has one. */
	public String assetPath(String folder)
	{
		// For example, folder music and uri a.mp3 give music/a.mp3; a null or empty folder gives
		// just a.mp3.
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	/** The address is a network address, so it is worth showing (in the share text, for one). */
	public boolean isRemote()
	{
		// Any type other than ASSET, including null, counts as remote.
		return type != Type.ASSET;
	}

	/** A remote file, which can be downloaded for offline play. */
	public boolean isDownloadable()
	{
		return type == Type.FILE;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(artUrl);
		// The type is written as its name, or null when it is unset. createFromParcel must read
		// the fields in exactly this order.
		out.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments left to right, so the reads come back as title, uri and
			// description, matching the write.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.artUrl = in.readString();
			String type = in.readString();
			// valueOf throws for a name that matches no constant.
			item.type = type != null ? Type.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
