package jet.server.storage.impl;

import java.io.Serializable;

import jet.server.db.storage.StorageRecord;

/**
 * The payload of the storage's messages: a copy of a record's file from one member to another,
 * or a list request for the children of a path. Two messages of one path are equal.
 */
public class StorageMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;
	private final StorageRecord record;
	private final boolean recursive;
	private int src = -1;
	private int dst = -1;

	private StorageMessage(String path, StorageRecord record, boolean recursive) {
		this.path = path;
		this.record = record;
		this.recursive = recursive;
	}

	/** A copy of the record's file from src to dst; -1 leaves either open. */
	public static StorageMessage forCopy(StorageRecord rec, int srcMember, int dstMember) {
		StorageMessage msg = new StorageMessage(rec.getPath(), rec, false);
		msg.src = srcMember;
		msg.dst = dstMember;
		return msg;
	}

	public static StorageMessage forList(String parent, boolean recursive) {
		return new StorageMessage(parent, null, recursive);
	}

	public int getSrc() {
		return src;
	}

	public void setSrc(int src) {
		this.src = src;
	}

	public int getDst() {
		return dst;
	}

	public void setDst(int dst) {
		this.dst = dst;
	}

	/** The record's path, or the parent of a list request. */
	public String getPath() {
		return path;
	}

	public boolean getRecursive() {
		return recursive;
	}

	public StorageRecord getStroageRecord() {
		return record;
	}

	public boolean equals(Object o) {
		return o instanceof StorageMessage && path.equals(((StorageMessage) o).path);
	}

	public int hashCode() {
		return path.hashCode();
	}

	public String toString() {
		return "StorageMessage[" + path + ", " + src + " -> " + dst + "]";
	}
}
