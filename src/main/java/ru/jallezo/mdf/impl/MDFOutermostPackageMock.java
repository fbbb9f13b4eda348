/*
 * Outermost package subclass whose overrides make readers, writers, reflective lookups and
 * creation methods return null, and turn deletion and proxy replacement into no-ops. Everything
 * not overridden is inherited from MDFOutermostPackageImpl.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.AbstractMDFObjectProxy;

import java.util.Collection;
import java.util.List;

import javax.jmi.reflect.RefClass;
import javax.jmi.reflect.RefEnum;
import javax.jmi.reflect.RefObject;
import javax.jmi.reflect.RefPackage;
import javax.jmi.reflect.RefStruct;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MarkerAttributeTag;
import ru.jallezo.mdf.ext.xmi.XMIReader;
import ru.jallezo.mdf.ext.xmi.XMIWriter;

/**
 * mock outermost package whose operations do nothing and return null.
 */
public class MDFOutermostPackageMock extends MDFOutermostPackageImpl {

  /**
   * No XMI version, including null, yields a reader here, so callers must handle the null result.
   */
  @Override
  public XMIReader getXMIReader( String xmiVersion ) {
    return null;
  }

  @Override
  public XMIWriter getXMIWriter( String xmiVersion ) {
    return null;
  }

  @Override
  public RefEnum forName( String enm, String lnm ) {
    return null;
  }

  @Override
  public RefClass refGetClass( RefObject type ) {
    return null;
  }

  @Override
  public RefClass refGetClass( String className ) {
    return null;
  }

  @Override
  public RefPackage refGetPackage( RefObject nestedPackage ) {
    return null;
  }

  @Override
  public RefPackage refGetPackage( String nestedPackageName ) {
    return null;
  }

  /**
   * Returns null rather than an empty collection, so callers iterating the result need a null
   * check.
   */
  @Override
  public Collection<RefPackage> refGetAllPackages() {
    return null;
  }

  @Override
  public Collection<RefClass> refGetAllClasses() {
    return null;
  }

  @Override
  public RefStruct refCreateStruct( RefObject struct, List<?> params ) {
    return null;
  }

  @Override
  public RefStruct refCreateStruct( String structName, List<?> params ) {
    return null;
  }

  @Override
  public RefEnum refCreateEnum( RefObject theEnum, String theName ) {
    return null;
  }

  @Override
  public RefEnum refCreateEnum( String enumName, String name ) {
    return null;
  }

  /**
   * Deletes nothing, and the inherited state is left as it was.
   */
  @Override
  public void refDelete() {

  }

  @Override
  public MarkerAttributeTag getMarkerTag( String marker ) {
    return null;
  }

  /**
   * The model name is null, so code building messages from it must tolerate null.
   */
  @Override
  public String mdfGetModelName() {
    return null;
  }

  /**
   * Leaves both arguments untouched, so no replacement takes place.
   */
  @Override
  public void replaceSingleMDFObjectByProxy( AbstractMDFObjectProxy proxy, MDFObject artifact ) {

  }
}
