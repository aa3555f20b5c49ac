/*
 * Keeps a fixed-size high-score table in two parallel arrays sorted from the highest score down,
 * and stores it as one record under storeKey through storage. Filled entries are packed at the
 * front, and the first null name marks the end of the list. The constructor loads any stored
 * record. add changes only memory and sets dirty, so nothing is written until save runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class HighScores {
	private String storeKey;
	private boolean dirty;
	private String names[];
	private int scores[];
	private GraphicsUtil storage = new GraphicsUtil();

	public HighScores(String name, int capacity) throws IllegalArgumentException {
		if (capacity <= 0)
			throw new IllegalArgumentException("0");
		if (name == null)
			throw new IllegalArgumentException("n");
		storeKey = name;
		names = new String[capacity];
		scores = new int[capacity];
		for (int i = 0; i < capacity; i++)
			scores[i] = -1;
		loadEntries();
	}

	/**
	 * The record holds a count byte, then an int score and a UTF name for each entry. At most
	 * capacity entries are read, and a read error stops the loop but keeps the entries already
	 * read. Returns how many entries were read, or 0 when no record exists.
	 */
	private final int loadEntries() {
		int i = 0;
		byte data[] = storage.loadRecord(storeKey);
		if (data == null)
			return 0;
		ByteArrayInputStream d = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(d);
		try {
			byte j = dis.readByte();
			for (; i < j && i < names.length; i++) {
				scores[i] = dis.readInt();
				names[i] = dis.readUTF();
			}
		} catch (Exception e) {
		}
		try {
			if (d != null)
				d.close();
		} catch (Exception e) {
		}
		d = null;
		try {
			if (dis != null)
				dis.close();
		} catch (Exception e) {
		}
		dis = null;
		data = null;
		System.gc();
		return i;
	}

	/**
	 * Writes only if add has changed the table since the last save, using the layout loadEntries
	 * reads. dirty is cleared before the write.
	 */
	public final void save(boolean noForce) {
		int i = 0;
		if (!dirty)
			return;
		dirty = false;
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(d);
		byte j;
		for (j = 0; j < names.length && names[j] != null; j++)
			;
		try {
			dos.writeByte(j);
			for (; i < j; i++) {
				dos.writeInt(scores[i]);
				dos.writeUTF(names[i]);
			}
			if (d != null)
				storage.saveRecord(storeKey, d.toByteArray());
		} catch (Exception e) {
		}
		try {
			if (d != null)
				d.close();
		} catch (Exception e) {
		}
		d = null;
		try {
			if (dos != null)
				dos.close();
		} catch (Exception e) {
		}
		dos = null;
	}

	/**
	 * The new entry goes after every entry with a greater or equal score, so on a tie the older
	 * entry stays ahead, and the entries below it move down one slot, dropping the last. Example:
	 * a full table of three holding 50, 30, 20; adding 40 stops i at 1 and gives 50, 40, 30, while
	 * adding 10 walks i to 3 and stores nothing.
	 */
	public final void add(String name, int score) {
		int i = 0;
		while (i < names.length && names[i] != null) {
			if (scores[i] >= score)
				i++;
			else {
				for (int l = names.length - 1; l > i; l--) {
					scores[l] = scores[l - 1];
					names[l] = names[l - 1];
				}
				break;
			}
		}
		if (i != names.length) {
			scores[i] = score;
			names[i] = name;
			dirty = true;
		}
	}

	/**
	 * Returns the 1-based rank that add would give this score, or 0 when the table is full and no
	 * entry is lower. Example: with 50 and 30 in a table of three, 40 gives 2 and 10 gives 3.
	 */
	public final int findRank(int score) {
		int i;
		for (i = 0; i < names.length && names[i] != null; i++)
			if (scores[i] < score)
				return i + 1;
		if (i == names.length)
			return 0;
		return i + 1;
	}

	public final String getName(int rank) {
		if (rank < 1 || rank > names.length)
			return null;
		return names[rank - 1];
	}

	public final int getScore(int rank) {
		if (rank < 1 || rank > names.length)
			return -1;
		return scores[rank - 1];
	}

	public final int getCount() {
		int i;
		for (i = 0; i < names.length && names[i] != null; i++)
			;
		return i;
	}

}
