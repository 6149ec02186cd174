/*
 * Calls the connected-system functions directly through eval, against connected systems created
 * with a ConnectedSystemServiceImpl owned by the test. It checks that the base URL and deleted
 * state follow the stored object, and that the data-source check reads only the integration type.
 */
package com.torneno.connectedsystems.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.ConnectedSystemService;
import com.torneno.connectedsystems.ConnectedSystemServiceImpl;
import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.junit.jupiter.api.Test;

/**
 * 003's connected-system functions over connected systems saved through the ConnectedSystemService.
 */
class ConnectedSystemFunctionsTest {
  private final ConnectedSystemService service = new ConnectedSystemServiceImpl();

  private String save(String integrationType, String sharedJson) {
    // The shared-parameters JSON becomes a dictionary typed value. The other two constructor
    // arguments are passed as null.
    ConnectedSystem cs = new ConnectedSystem(API.valueToTypedValue(Type.DICTIONARY.fromJson(sharedJson)), null, null);
    cs.setName("Orders");
    cs.setIntegrationType(integrationType);
    return service.create(cs, null).getUuid();
  }

  private static Value text(String s) {
    return Type.STRING.valueOf(s);
  }

  @Test
  void baseUrlAndDeletedFollowTheStoredConnectedSystem() {
    String uuid = save("system.http", "{\"baseUrl\":\"https://orders.example/api\"}");
    // The id comes from getVersion(uuid, -1). delete works by this id, while the functions look
    // objects up by uuid.
    Long id = service.getVersion(uuid, -1).getId();
    GetConnectedSystemBaseUrlFunction baseUrl = new GetConnectedSystemBaseUrlFunction(service);
    IsConnectedSystemDeletedFunction deleted = new IsConnectedSystemDeletedFunction(service);

    assertEquals("https://orders.example/api", baseUrl.eval(null, new Value[] {text(uuid)}, null).getValue());
    assertFalse(deleted.eval(null, new Value[] {text(uuid)}, null).booleanValue());

    // After the delete, the base URL reads null and deleted turns true, both still looked up by
    // the same uuid.
    service.delete(id);
    assertNull(baseUrl.eval(null, new Value[] {text(uuid)}, null).getValue());
    assertTrue(deleted.eval(null, new Value[] {text(uuid)}, null).booleanValue());
  }

  @Test
  void dataSourceIsTheDataSourcePluginPrefix() {
    // Decided from the integration type text alone: the plugin.[DataSource]. prefix marks a data
    // source, and another plugin name does not.
    ConnectedSystemIsDataSourceFunction isDataSource = new ConnectedSystemIsDataSourceFunction();
    assertTrue(isDataSource.eval(null, new Value[] {text("plugin.[DataSource].postgres")}, null).booleanValue());
    assertFalse(isDataSource.eval(null, new Value[] {text("plugin.[Salesforce].x")}, null).booleanValue());
  }
}
