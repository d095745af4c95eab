/*
 * Builds example JSON payloads (JSONObject, JSONArray or scalar values) from a parsed OpenAPI
 * document. getKnownOperations lists every operation. generateRequestPayload and
 * generateResponsePayload pick the first application/json schema of an operation and recurse
 * through it with buildSchemaObject. Local $refs are resolved reflectively by resolveReference,
 * which raises a per-ref count in a visited map. Each resolution is paired with removeReference in
 * a finally block, so a count is the number of times that ref is open on the current recursion
 * chain. Enum picks, numbers, strings and array lengths come from a seed computed from the current
 * property path.
 */
package com.zenvetia.changeimpact.openapi.payloadgenerator;

import com.zenvetia.changeimpact.wsdl.payloadgenerator.RestrictionValueGenerator;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class OpenAPIPayloadGenerator {

	/**
	 * Type names are compared with equals against Schema.getType(). A schema whose type is null
	 * matches none of them, so buildSchemaObject returns null for it.
	 */
	private static final Object OBJECT = "object";
	private static final Object BOOLEAN = "boolean";
	private static final Object NULL = "null";
	private static final Object STRING = "string";
	private static final Object ARRAY = "array";
	private static final Object NUMBER = "number";
	private static final Object INTEGER = "integer";


	/**
	 * Placeholder for a $ref that could not be resolved. buildSchemaObject turns it into {"error":
	 * "Unresolved schema: <ref>"} instead of failing.
	 */
	private static Schema errorSchema(String id) {
		Schema errorSchema = new Schema();
		errorSchema.setType("unresolved");
		errorSchema.setName(id);
		return errorSchema;
	}

	/**
	 * One HTTP method on one path, holding its operation and the PathItem it came from.
	 */
	public static class OperationVariant {
		public String method;
		public String relativeURI;
		public PathItem pathItem;
		public Operation operation;
	}
	
	private SwaggerParseResult swagger;

	/**
	 * The parse result is kept, and getOpenAPI() is called again wherever the model is needed.
	 */
	public OpenAPIPayloadGenerator(SwaggerParseResult spr) {
		swagger = spr;
	}
	
	/**
	 * Returns operations ordered by path key and, within a path, by the fixed method order below.
	 * For example, "/a" with get and post and "/b" with delete yields GET /a, POST /a, DELETE /b.
	 */
	public List<OperationVariant> getKnownOperations() {
		List<OperationVariant> ret = new ArrayList<>();
		
		OpenAPI openAPI = swagger.getOpenAPI();
		Paths paths = openAPI.getPaths();
		List<String> keySet = new ArrayList<>(paths.keySet());
		// Sorting makes the result order independent of the order of the paths map.
		Collections.sort(keySet);
		
		for (String key : keySet) {
			PathItem pathItem = paths.get(key);
			
			OperationVariant ov;
			
			// A method with no operation gives null from op and is not added.
			ov = op(pathItem, "GET", key, pathItem.getGet());
			if (ov!=null) ret.add(ov);

			ov = op(pathItem, "POST", key, pathItem.getPost());
			if (ov!=null) ret.add(ov);

			ov = op(pathItem, "PUT", key, pathItem.getPut());
			if (ov!=null) ret.add(ov);

			ov = op(pathItem, "DELETE", key, pathItem.getDelete());
			if (ov!=null) ret.add(ov);
			
			ov = op(pathItem, "PATCH", key, pathItem.getPatch());
			if (ov!=null) ret.add(ov);

			ov = op(pathItem, "HEAD", key, pathItem.getHead());
			if (ov!=null) ret.add(ov);

			ov = op(pathItem, "OPTIONS", key, pathItem.getOptions());
			if (ov!=null) ret.add(ov);

			ov = op(pathItem, "TRACE", key, pathItem.getTrace());
			if (ov!=null) ret.add(ov);
		}
		return ret;
	}

	/**
	 * Returns null when the path item has no operation for this method.
	 */
	private OperationVariant op(PathItem pathItem, String method, String uri, Operation operation) {
		if ( operation == null ) return null;
		OperationVariant ov = new OperationVariant();
		ov.pathItem = pathItem;
		ov.operation = operation;
		ov.method = method;
		ov.relativeURI = uri;
		return ov;
	}

	public Object generateRequestPayload(OperationVariant ov, GenerateOptions go) throws Exception {
		RequestBody requestBody = ov.operation.getRequestBody();
		if (requestBody == null) return null;

		// The visited map is new for each call, so counts never carry over between payloads.
		Map<String,Integer> visited = new HashMap<>();
		
		String ref = requestBody.get$ref();
		try {
			// The request body may itself be a $ref such as "#/components/requestBodies/X". It is
			// replaced only when the ref resolves to a RequestBody, and an unresolved ref gives a
			// null payload.
			if (ref != null) {
				System.out.println("ref: "+ref);
				Object o = resolveReference(ref, visited, Collections.EMPTY_LIST, go);
				if (o instanceof RequestBody) requestBody = (RequestBody) o;
				if (o == null) return null;
			}
			
			Content content = requestBody.getContent();
			if ( content != null ) {
				Set<Entry<String, MediaType>> mediaTypes = content.entrySet();
				for (Entry<String, MediaType> me : mediaTypes) {
					String mediaTypeName = me.getKey();
					// The key is matched by substring, so "application/json; charset=utf-8" is
					// accepted, but "application/merge-patch+json" is not.
					if ( !mediaTypeName.contains("application/json") ) continue;
					
					MediaType mediaType = me.getValue();
					List<String> path = new ArrayList<>();
					Schema schema = mediaType.getSchema();
					// A request with no schema, or with an unresolved schema ref, throws.
					// Responses substitute errorSchema for an unresolved ref instead.
					if ( schema==null ) throw new RuntimeException("Cannot get schema for "+mediaType);
					String sref = schema.get$ref();
					try {
						if ( sref!=null ) {
							schema = (Schema) resolveReference(sref, visited, path, go);
							if ( schema==null ) throw new RuntimeException("Cannot get schema for "+sref);
						}
						// The payload is built from the first JSON media type in the content map's
						// iteration order, and any later ones are ignored.
						return buildSchemaObject(schema, path, visited, go);
					} finally {
						// Decrementing here, even when resolution throws, keeps the visited counts
						// balanced for later refs.
						if ( sref!=null ) removeReference(sref, visited);
					}
				}
			}
			
			return null;
		} finally {
			if (ref != null) removeReference(ref, visited);
		}
	}
	

	/**
	 * Walks the responses in the map's key order and returns the payload of the first response
	 * that has application/json content. It returns null when no response has such content.
	 */
	public Object generateResponsePayload(OperationVariant ov, GenerateOptions go) throws Exception {

		ApiResponses responses = ov.operation.getResponses();
		Map <String,Integer> visited = new HashMap<>();

		Set<String> keys = responses.keySet();
		for (String key : keys) {
			ApiResponse apiResp = responses.get(key);
			
			String ref = apiResp.get$ref();
			try {
				if (ref != null) {
					// Unlike the request path, an unresolved response ref is not returned early.
					// The original ApiResponse is kept, and its content is still examined.
					Object o = resolveReference(ref, visited, Collections.EMPTY_LIST, go);
					if (o instanceof ApiResponse) apiResp = (ApiResponse) o;
				}
				
				Content content = apiResp.getContent();
				if ( content != null ) {
					Set<Entry<String, MediaType>> mediaTypes = content.entrySet();
					for (Entry<String, MediaType> me : mediaTypes) {
						String mediaTypeName = me.getKey();
						if ( !mediaTypeName.contains("application/json") ) continue;
						
						MediaType mediaType = me.getValue();
						List<String> path = new ArrayList<>();
						Schema schema = mediaType.getSchema();
						if ( schema==null ) throw new RuntimeException("Cannot get schema for "+mediaType);
						String sref = schema.get$ref();
						try {
							if ( sref!=null ) {
								schema = (Schema) resolveReference(sref, visited, path, go);
								if ( schema==null ) schema = errorSchema(sref);
							}
							return buildSchemaObject(schema, path, visited, go);
						} finally {
							if ( sref!=null ) removeReference(sref, visited);
						}
					}
				}
	
				
			} finally {
				if (ref != null) removeReference(ref, visited);
			}

		}

		return null;
	}

	

	/**
	 * Recursively turns a schema into a value, choosing the branch from its type. The path gains
	 * one segment per property name, array index "[i]" or allOf position, and loses it again in
	 * finally blocks. This keeps the path accurate for seeding sibling values, and any $ref
	 * resolved here is released again on exit.
	 */
	@SuppressWarnings("unchecked")
	private Object buildSchemaObject(Schema schema, List<String> path, Map<String,Integer> visited, GenerateOptions go) throws Exception {
		String sref = schema.get$ref();
		try {
			if ( sref!=null ) {
				schema = (Schema) resolveReference(sref, visited, path, go);
				if ( schema==null ) schema = errorSchema(sref);
			}
			
			String type = schema.getType();
			List enm = schema.getEnum();
			Object cnst = schema.getConst();
			// A const value overrides enum by becoming the only choice, so generateEnum always
			// returns it.
			if (cnst != null) enm = Collections.singletonList(cnst);
			
			if ("unresolved".equals(type)) {
				JSONObject ret = new JSONObject();
				ret.put("error", "Unresolved schema: "+schema.getName());
				return ret;
			}
			
			if (NULL.equals(type)) return null;
			
			if (BOOLEAN.equals(type)) {
				Object val = generateEnum(enm, path);
				// Without an enum or const, a boolean is always true.
				return val == null ? true : val;
			}
			
			if (OBJECT.equals(type)) {
				// FIXME find PatternedObjects and generate 1 instance
				// FIXME generate additionalProperties -- add 1 instance?

				JSONObject ret = new JSONObject();
				List<String> required = schema.getRequired();
				Map<String, Schema> properties = schema.getProperties();
				if ( properties!=null ) {
					for (String p : properties.keySet()) {
						if ( GenerateOptionalProperties.SKIP.equals(go.generateOptionalProperties) ) {
							// When the schema lists no required properties, SKIP keeps every
							// property.
							if ( required!=null && !required.contains(p) ) {
								continue;
							}
						}
						
						try {
							path.add(p);

							Schema ps = properties.get(p);
							Object so = buildSchemaObject(ps, path, visited, go);
							ret.put(p, so);
						} catch ( CircularOpenAPISchemaException ex ) {
							if ( required!=null && required.contains(p) ) {
								throw new RuntimeException("Required field "+p+" creates a circular reference", ex);
							}
						} finally {
							path.remove(path.size()-1);
						}
					}
				}
				
				List<Schema> allOf = schema.getAllOf();
				if (allOf != null ) {
					int allOfN = 0;
					for (Schema s : allOf) {
						allOfN++;
						try {
							path.add(""+allOfN);
							// Each allOf part is built under path segment "1", "2" and so on. Its
							// keys are merged into ret, so later parts overwrite earlier parts and
							// the explicit properties.
							JSONObject so = (JSONObject) buildSchemaObject(s, path, visited, go);
							for (String p : so.keySet()) ret.put(p, so.get(p));
						} finally {
							path.remove(path.size() - 1);
						}
					}
				}
				
				// FIXME anyOf/one of -- build a schema, find discriminator value, if value found, use it to populate the field

				return ret;
			}
			
			if (ARRAY.equals(type)) {
				JSONArray ret = new JSONArray();

				// FIXME prefixItems

				Schema items = schema.getItems();
				// An array without items may hold anything: its items are built from an empty schema.
				if ( items == null ) items = new Schema();
				String iref = items.get$ref();
				try {
					if ( iref!=null ) {
						items = (Schema) resolveReference(iref, visited, path, go);
						if ( items == null ) items = errorSchema(iref);
					}
	
					// FIXME Generate MaxItems, but ensure at least MinItems, or MaxContains+MinContains, or MinContains, or 1  of the elements would validate against the schema.
					// FIXME MaxContains  some of the items would validate against the schema
					// FIXME if uniqueItems is set to true, avoid generating duplicate items.
					Integer minItems = schema.getMinItems();
					Integer maxItems = schema.getMaxItems();
					Boolean uniqueItems = schema.getUniqueItems();
					Integer maxContains = schema.getMaxContains();
					Integer minContains = schema.getMinContains();
					
					int randomSeed = RestrictionValueGenerator.randomSeed(path);
					
					int min = minItems != null ? minItems : 0;
					int max = maxItems != null ? maxItems : min + 10;
					if ( max < min ) max = min;
					// The count is min plus the seed modulo the span, so max itself is never
					// reached when max > min. For example, minItems 2 with no maxItems gives max
					// 12, and a seed of 25 gives 2 + 25 % 10 = 7 items.
					int total = min + (max > min ? (randomSeed % (max - min)) : 0);
					
					// generate at least one item when the array may hold any
					if ( total == 0 && max > 0 ) total = 1;
	
					for (int i = 0; i < total; i++) {
						try {
							path.add("[" + i + "]");
							Object so = buildSchemaObject(items, path, visited, go);
							ret.add(so);
						} finally {
							path.remove(path.size() - 1);
						}
					}
				} finally {
					if (iref != null) removeReference(iref, visited);
				}
				return ret;
			}

			if (NUMBER.equals(type) || INTEGER.equals(type)) {
				
				Object val = generateEnum(enm, path);
				// Without an enum, the path seed itself is returned as an int, for "number" as
				// well as "integer".
				if ( val == null ) val = RestrictionValueGenerator.randomSeed(path);
				return val;
			}
			
			if (STRING.equals(type)) {

				Object val = generateEnum(enm, path);
				if ( val == null ) {
					int randomSeed = RestrictionValueGenerator.randomSeed(path);
					val = RestrictionValueGenerator.randomString(1, 10, randomSeed);
				}
				return val;
			}
	
			// Types not handled above, including a null type, produce null.
			return null;
		} finally {
			if ( sref!=null ) removeReference(sref, visited);
		}
	}

	/**
	 * Must follow a matching resolveReference; a ref that was never counted throws. A count that
	 * reaches zero stays in the map rather than being removed.
	 */
	private void removeReference(String sref, Map<String, Integer> visited) {
		Integer count = visited.get(sref);
		if (count == null) throw new RuntimeException("Reference "+sref+" is not visited, but asked to remove it");
		count--;
		visited.put(sref, count);
	}

	/**
	 * Returns null for a missing or empty enum so callers fall back to their own value. With three
	 * values and seed 7, index 7 % 3 = 1 is picked.
	 */
	private Object generateEnum(List enm, List<String> path) {
		if (enm != null && !enm.isEmpty()) {
			int randomSeed = RestrictionValueGenerator.randomSeed(path);
			return enm.get(randomSeed % enm.size());
		}
		return null;
	}

	private Object resolveReference(String ref, Map<String,Integer> visited, List<String> currentPath, GenerateOptions go) throws Exception {
		
		// The count is raised before resolving, so the caller's removeReference must run even when
		// resolution fails or throws.
		Integer count = visited.get(ref);
		if (count == null) count = 0;
		count = count + 1;
		visited.put(ref, count);
		// With maxRecursion 3, the third simultaneous open of the same ref throws.
		if ( count!=null && count >= go.maxRecursion ) {
			throw new CircularOpenAPISchemaException("Already visited ref " + ref + " " + count + " times: "+visited);
		}

		OpenAPI oapi = swagger.getOpenAPI();
		// Assumes a local "#/" ref. Each segment is a key of a Map, or else a getter. For example,
		// "#/components/schemas/Pet" calls getComponents() and getSchemas(), and the Map lookup
		// get("Pet"). A segment that names neither resolves the ref to null.
		ref = ref.substring(2); // "#/"
		// Trailing empty segments are dropped by split. An empty segment in the middle, as in
		// "a//b", makes substring throw, and the ref resolves to null.
		String[] path = ref.split("/");

		Object current = oapi;
		for (String p : path) {
			try {
				if (current instanceof Map) {
					current = ((Map) current).get(p);
					continue;
				}
				// "schemas" becomes getSchemas, and the getter must take no arguments.
				String methodName = "get" + p.substring(0, 1).toUpperCase() + p.substring(1);
				Method m = current.getClass().getMethod(methodName);
				current = m.invoke(current);
			} catch (Exception ex) {
				return null;
			}
		}

		return current;
	}

}
