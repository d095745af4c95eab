/*
 * Checks OpenAPI payload generation against a small inline document in which /pets takes and
 * returns a Pet and /owners returns an Owner. Each test parses the YAML, wraps it in an
 * OpenAPIPayloadGenerator, reads the operation list and then asks for a request or response
 * payload of one listed operation with default GenerateOptions. Pet points back to itself through
 * an optional field and Owner through a required one, so the first two tests pin down how each
 * kind of self-reference is handled. The third test parses its own document, whose only response
 * is an array with no items schema.
 */
package com.zenvetia.changeimpact.openapi.payloadgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.swagger.parser.OpenAPIParser;

import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import org.junit.Test;

public class OpenAPIPayloadGeneratorTest {

  /**
   * Pet.parent is optional and Owner.boss is required, and both refer to their own schema; kind
   * has a one-value enum, so "cat" is the only value the assertions accept for it.
   */
  private static final String DOC = String.join("\n",
      "openapi: 3.0.3",
      "info: {title: Pets, version: '1'}",
      "paths:",
      "  /pets:",
      "    post:",
      "      requestBody:",
      "        content:",
      "          application/json:",
      "            schema: {$ref: '#/components/schemas/Pet'}",
      "      responses:",
      "        '200':",
      "          description: ok",
      "          content:",
      "            application/json:",
      "              schema: {$ref: '#/components/schemas/Pet'}",
      "  /owners:",
      "    get:",
      "      responses:",
      "        '200':",
      "          description: ok",
      "          content:",
      "            application/json:",
      "              schema: {$ref: '#/components/schemas/Owner'}",
      "components:",
      "  schemas:",
      "    Pet:",
      "      type: object",
      "      required: [name]",
      "      properties:",
      "        name: {type: string}",
      "        kind: {type: string, enum: [cat]}",
      "        parent: {$ref: '#/components/schemas/Pet'}",
      "    Owner:",
      "      type: object",
      "      required: [boss]",
      "      properties:",
      "        boss: {$ref: '#/components/schemas/Owner'}");

  /**
   * Every call parses DOC again and returns a new generator, so the listing and each payload in a
   * test use separate instances.
   */
  private OpenAPIPayloadGenerator generator() {
    return new OpenAPIPayloadGenerator(new OpenAPIParser().readContents(DOC, null, null));
  }

  @Test
  public void generatesRequestAndResponseAndLeavesOutAnOptionalSelfReference() throws Exception {
    List<OpenAPIPayloadGenerator.OperationVariant> ops = generator().getKnownOperations();
    // The list puts GET /owners first although /pets is declared first, so in the tests using DOC
    // index 0 is the Owner operation and index 1 the Pet one.
    assertEquals(2, ops.size());
    assertEquals("GET /owners", ops.get(0).method + " " + ops.get(0).relativeURI);
    assertEquals("POST /pets", ops.get(1).method + " " + ops.get(1).relativeURI);

    JSONObject request = (JSONObject) generator().generateRequestPayload(ops.get(1), new GenerateOptions());
    assertTrue(request.get("name") instanceof String);
    assertEquals("cat", request.get("kind"));
    // The optional self-reference is followed one level deep: the top Pet gets a parent, and that
    // parent has no parent key of its own.
    JSONObject parent = (JSONObject) request.get("parent");
    assertEquals("cat", parent.get("kind"));
    assertFalse(parent.containsKey("parent"));

    JSONObject response = (JSONObject) generator().generateResponsePayload(ops.get(1), new GenerateOptions());
    assertTrue(response.containsKey("name"));
  }

  @Test
  public void aRequiredSelfReferenceEndsTheGeneration() throws Exception {
    OpenAPIPayloadGenerator g = generator();
    try {
      // Index 0 is GET /owners; boss is required and leads back to Owner, so the test expects a
      // RuntimeException whose message names the field.
      g.generateResponsePayload(g.getKnownOperations().get(0), new GenerateOptions());
      fail();
    } catch (RuntimeException ex) {
      assertEquals("Required field boss creates a circular reference", ex.getMessage());
    }
  }

  @Test
  public void anArrayWithoutAnItemSchemaHoldsUntypedItems() throws Exception {
    String doc = String.join("\n",
        "openapi: 3.0.3",
        "info: {title: Bag, version: '1'}",
        "paths:",
        "  /bag:",
        "    get:",
        "      responses:",
        "        '200':",
        "          description: ok",
        "          content:",
        "            application/json:",
        "              schema: {type: array, minItems: 2, maxItems: 2}");
    OpenAPIPayloadGenerator g = new OpenAPIPayloadGenerator(new OpenAPIParser().readContents(doc, null, null));
    JSONArray bag = (JSONArray) g.generateResponsePayload(g.getKnownOperations().get(0), new GenerateOptions());
    // minItems and maxItems of 2 give exactly two entries, and with no items schema each entry is
    // null.
    assertEquals("[null,null]", bag.toJSONString());
  }
}
