/*
 * Holds the string keys and type names used to read Salesforce describe responses, such as object
 * lists, field metadata and picklist entries. The values must match the keys in the returned JSON
 * exactly, including spellings such as "createable".
 */
package com.torneno.connectedsystems.templates.salesforce;

public final class SalesforceConstants {

  public static final String CREATEABLE = "createable";
  public static final String DEFAULTED_ON_CREATE = "defaultedOnCreate";
  public static final String NILLABLE = "nillable";
  public static final String SOAP_TYPE = "soapType";
  public static final String DELETABLE = "deletable";
  public static final String QUERYABLE = "queryable";
  public static final String FIELDS_KEY = "fields";
  public static final String UPDATEABLE = "updateable";
  public static final String SOBJECT_NAME_KEY = "name";
  public static final String SOBJECTS = "sobjects";
  public static final String LABEL = "label";
  public static final String TYPE = "type";
  public static final String PICKLIST_VALUES = "picklistValues";
  public static final String PICKLIST_TYPE = "picklist";
  public static final String MULTI_PICKLIST_TYPE = "multipicklist";
  public static final String VALUE = "value";
  public static final String DEPENDENT_PICKLIST = "dependentPicklist";


  /**
   * The private constructor keeps this constants-only class from being instantiated.
   */
  private SalesforceConstants() {}
}
