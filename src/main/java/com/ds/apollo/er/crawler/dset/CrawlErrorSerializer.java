/*
 * Converts one CrawlError to a byte array and back with standard Java object serialization. Each
 * value gets its own stream, so every byte array is self-contained and can be decoded on its own
 * from a partition's data section. Checked I/O and class-loading failures are rethrown as
 * RuntimeException.
 */
package com.ds.apollo.er.crawler.dset;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class CrawlErrorSerializer implements IPartitionValueDeserializer<CrawlError>,
    IPartitionValueSerializer<CrawlError> {

  @Override
  public CrawlError deserialize(byte[] dataValueBytes) {
    try (ByteArrayInputStream in = new ByteArrayInputStream(dataValueBytes);
        ObjectInput oin = new ObjectInputStream(in);) {

      // Bytes holding a different object type make the cast throw ClassCastException, which is not
      // wrapped.
      return (CrawlError) oin.readObject();
    } catch (IOException | ClassNotFoundException e) {
      // A RuntimeException here stops DataSet.readPartition partway through a partition, so no
      // Partition is returned.
      throw new RuntimeException("Failed to deserialize crawl error", e);
    }
  }

  @Override
  public byte[] serialize(CrawlError error) {
    try (ByteArrayOutputStream byos = new ByteArrayOutputStream();
        ObjectOutput o = new ObjectOutputStream(byos)) {

      o.writeObject(error);

      return byos.toByteArray();
    } catch (IOException e) {
      // The message includes the error's toString, so the record id, physical id and stack trace
      // appear in the failure.
      throw new RuntimeException("Failed to serialize crawl error " + error.toString(), e);
    }
  }
}
