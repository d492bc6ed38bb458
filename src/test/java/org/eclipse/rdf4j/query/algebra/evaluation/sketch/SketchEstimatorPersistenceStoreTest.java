/*
 * Checks a store that appends byte payloads to files chosen by slot and file kind, keeps an index
 * of entries for each slot and one metadata record, and reads all of them back after the store is
 * closed and opened again on the same directory. The tests cover payloads framed with a marker,
 * chunk limits that either move an append to the next chunk or make it fail, a plain file where
 * the store directory should be, and reset. They also check which magic and version values
 * metadata reading accepts. Each test gets a fresh JUnit temporary directory.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.foreign.ValueLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchEstimatorPersistenceStore.IndexEntry;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchEstimatorPersistenceStore.Ref;
import org.eclipse.rdf4j.query.algebra.evaluation.sketch.SketchEstimatorPersistenceStore.SketchFileChunks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SketchEstimatorPersistenceStoreTest {

	private static final Logger LOGGER = LoggerFactory.getLogger(SketchEstimatorPersistenceStoreTest.class);
	/**
	 * Written into every framed payload and required on read; reading with MARKER + 1 fails.
	 */
	private static final int MARKER = 7;

	@TempDir
	Path directory;

	@Test
	void framesIndexAndMetadataReadBackAfterReopen() throws IOException {
		byte[] first = { 1, 2, 3 };
		byte[] second = { 4, 5 };
		// Every numeric field has its own value, so comparing the writeTo bytes would catch two
		// fields that were swapped.
		SketchEstimatorMetadata metadata = new SketchEstimatorMetadata(1, 2, 3, 4, true, 4096, "urn:ctx", (byte) 1,
				10L, 20L, 30L, 40L, 50L);
		List<IndexEntry> entries;
		// The first store is closed by try-with-resources before the second open, so the reads
		// below see only what was persisted.
		try (SketchEstimatorPersistenceStore store = SketchEstimatorPersistenceStore.open(directory, LOGGER)) {
			entries = List.of(
					entry(store.appendFramedPayload((byte) 1, SketchEstimatorPersistenceStore.FILE_KIND_SINGLES,
							MARKER, first, 3L)),
					entry(store.appendFramedPayload((byte) 1, SketchEstimatorPersistenceStore.FILE_KIND_PAIRS,
							MARKER, second, 3L)));
			store.writeIndex((byte) 1, entries);
			store.writeMetadata(metadata);
		}
		try (SketchEstimatorPersistenceStore store = SketchEstimatorPersistenceStore.open(directory, LOGGER)) {
			SketchEstimatorMetadata read = store.readMetadata();
			// Metadata is compared through its writeTo bytes rather than as objects.
			assertArrayEquals(bytes(metadata), bytes(read));
			// The index is looked up through the active slot read back from metadata, which is 1:
			// the slot the entries were written under.
			assertEquals(entries, store.readIndex(read.activeSlot));
			// The function receives the payload segment without its frame, so it converts back to
			// exactly the appended bytes.
			assertArrayEquals(first, store.readFramedPayload(entries.get(0).ref(), MARKER,
					segment -> segment.toArray(ValueLayout.JAVA_BYTE)));
			assertArrayEquals(second, store.readFramedPayload(entries.get(1).ref(), MARKER,
					segment -> segment.toArray(ValueLayout.JAVA_BYTE)));
		}
	}

	@Test
	void boundsFramesAndChunks() throws IOException {
		Ref ref;
		// Every chunk holds 100 bytes.
		try (SketchEstimatorPersistenceStore store = SketchEstimatorPersistenceStore.open(directory, LOGGER,
				SketchFileChunks.uniform(100))) {
			ref = store.appendFramedPayload((byte) 0, SketchEstimatorPersistenceStore.FILE_KIND_GLOBAL, MARKER,
					new byte[82], 1L);
			// 20 more bytes would end at 110, past the first chunk, so the append starts at the
			// second chunk's offset 100.
			Ref crossing = store.append((byte) 0, SketchEstimatorPersistenceStore.FILE_KIND_GLOBAL, new byte[20], 1L);
			assertEquals(100, crossing.offset());
			// 101 bytes exceed a whole chunk, so no chunk can take them.
			assertThrows(IOException.class,
					() -> store.append((byte) 0, SketchEstimatorPersistenceStore.FILE_KIND_GLOBAL, new byte[101], 1L));
			store.writeIndex((byte) 0, List.of(entry(ref)));
		}
		try (SketchEstimatorPersistenceStore store = SketchEstimatorPersistenceStore.open(directory, LOGGER,
				SketchFileChunks.uniform(100))) {
			assertThrows(IOException.class, () -> store.read(ref));
			store.readIndex((byte) 0);
			assertEquals(90, store.read(ref).length);
			assertThrows(IOException.class, () -> store.readFramedPayload(ref, MARKER + 1, segment -> null));
			// A ref one byte shorter than what was written must be rejected.
			Ref shorter = new Ref(ref.slot(), ref.fileKind(), ref.offset(), ref.length() - 1, ref.generation());
			assertThrows(IOException.class, () -> store.readFramedPayload(shorter, MARKER, segment -> null));
		}
	}

	@Test
	void fileAtTheStorePathAndReset() throws IOException {
		Path path = directory.resolve("store");
		// A regular file sits at the store path; opening turns the path into a directory.
		Files.writeString(path, "old snapshot");
		try (SketchEstimatorPersistenceStore store = SketchEstimatorPersistenceStore.open(path, LOGGER)) {
			assertTrue(Files.isDirectory(path));
			Ref ref = store.append((byte) 0, SketchEstimatorPersistenceStore.FILE_KIND_GLOBAL, new byte[] { 1 }, 1L);
			store.writeIndex((byte) 0, List.of(entry(ref)));
			store.writeMetadata(new SketchEstimatorMetadata(1, 1, 1, 1, false, 16, null, (byte) 0, 0, 0, 0, 0, 0));
			// After reset there is no metadata, the index is empty, size is 0 and a ref from
			// before no longer reads.
			store.reset();
			assertFalse(store.hasMetadata());
			assertEquals(List.of(), store.readIndex((byte) 0));
			assertThrows(IOException.class, () -> store.read(ref));
			assertEquals(0, store.approximateSize());
		}
	}

	@Test
	void metadataVersionsAndMagic() throws IOException {
		// metadataInput builds a version 1 stream; the asserts below show which values come out of
		// it.
		SketchEstimatorMetadata v1 = SketchEstimatorMetadata.readFrom(metadataInput("RJED", 1));
		assertEquals(9, v1.contextBucketCount);
		assertTrue(v1.contextPairSketchesEnabled);
		assertEquals(4096, v1.sketchNominalEntries);
		assertEquals((byte) 1, v1.activeSlot);
		// A wrong magic is rejected, and so is version 3 with the right magic.
		assertThrows(IOException.class, () -> SketchEstimatorMetadata.readFrom(metadataInput("XJED", 1)));
		assertThrows(IOException.class, () -> SketchEstimatorMetadata.readFrom(metadataInput("RJED", 3)));
	}

	/**
	 * A version 1 file: magic, version, one bucket count of 9, then the fields every version has.
	 */
	private static DataInputStream metadataInput(String magic, int version) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bos)) {
			// writeBytes keeps the low byte of each char, giving four magic bytes.
			out.writeBytes(magic);
			out.writeInt(version);
			out.writeInt(9);
			out.writeInt(4096);
			out.writeInt(0);
			out.writeByte(1);
			// Five longs with the values 0 to 4 complete the fields.
			for (int i = 0; i < 5; i++) {
				out.writeLong(i);
			}
		}
		return new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
	}

	private static byte[] bytes(SketchEstimatorMetadata metadata) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the stream flushes it before toByteArray is called.
		try (DataOutputStream out = new DataOutputStream(bos)) {
			metadata.writeTo(out);
		}
		return bos.toByteArray();
	}

	private static IndexEntry entry(Ref ref) {
		return new IndexEntry((byte) 1, false, (byte) 0, (byte) 1, 2, 3, ref);
	}
}
