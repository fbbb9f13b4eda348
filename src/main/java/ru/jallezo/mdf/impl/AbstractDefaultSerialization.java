package ru.jallezo.mdf.impl;

/**
 * Flags and version shared by the binary serialization readers and writers. Each value written
 * with optional parts starts with a flag byte telling which parts follow.
 */
public abstract class AbstractDefaultSerialization {

	/**
	 * Version of the stream layout; a reader refuses a stream of another version.
	 */
	protected static final int VERSION = 3;

	/** String: a value follows. */
	protected static final byte STRING_SET = 0x1;
	/** String: the value is written as an object (too long for writeUTF). */
	protected static final byte STRING_AS_OBJECT = 0x2;
	/** String: the id of the value in the string cache follows. */
	protected static final byte STRING_CACHED = 0x4;

	/** Compressed UUID: the UUID is a root UUID. */
	protected static final byte UUID_IS_ROOT = 0x1;
	/** Compressed UUID: the context part is a cache id. */
	protected static final byte UUID_CONTEXT_CACHED = 0x2;
	/** Compressed UUID: the object part is a cache id. */
	protected static final byte UUID_OBJECT_CACHED = 0x4;
	/** Compressed UUID: a branch part follows. */
	protected static final byte UUID_BRANCH_SET = 0x8;
	/** Compressed UUID: the branch part is a cache id. */
	protected static final byte UUID_BRANCH_CACHED = 0x10;
	/** Compressed UUID: a revision follows. */
	protected static final byte UUID_REVISION_SET = 0x20;
	/** Compressed UUID: a local reuse sequence follows. */
	protected static final byte UUID_LRS_SET = 0x40;

	/** Rich text: a value follows. */
	protected static final byte RICHTEXT_SET = 0x1;
	/** Rich text: a check sum follows. */
	protected static final byte RICHTEXT_HAS_CHECKSUM = 0x2;
	/** Rich text: a file id follows. */
	protected static final byte RICHTEXT_HAS_FILE_ID = 0x4;
	/** Rich text: the plain text is compressed. */
	protected static final byte RICHTEXT_PLAINTEXT_COMPRESSED = 0x8;
	/** Rich text: the plain text is written as bytes. */
	protected static final byte RICHTEXT_PLAINTEXT_AS_BYTES = 0x10;
}
