/*
 * Supplies the serialization proxy type for artifacts, always returning the constant 2 whatever
 * the artifact or the stored serialization environment.
 */
package ru.jallezo.mdf.impl;

import ru.jallezo.mdf.ext.MDFObject;

class ArtifactProxyTypeProvider implements ISerializationProxyTypeProvider {

  final MDFOutermostPackageImpl.SerializationEnvironment environment;

  ArtifactProxyTypeProvider( final MDFOutermostPackageImpl.SerializationEnvironment environment ) {
    this.environment = environment;
  }

  /** {@inheritDoc} */
  @Override
  public short getProxyType( final MDFObject artifact ) {
    // every artifact gets the same proxy type
    return 2;
  }
}
