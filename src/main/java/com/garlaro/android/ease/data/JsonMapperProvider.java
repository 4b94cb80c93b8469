/*
 * Builds and hands out two lazily created, process-wide Jackson mappers, one for JSON text and one
 * for the binary Smile format. Both are set up alike: nulls are left out when writing, unknown
 * enum values read as null, and ErrorResponse and EncryptionKey go through custom deserializers.
 * registerSubtype reaches both mappers whether or not they exist yet. The class registrations go
 * into deserializer instances that both mappers hold.
 */
package com.garlaro.android.ease.data;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.garlaro.android.ease.data.encryption.EncryptionKey;
import com.garlaro.android.ease.net.apiclient.ErrorResponse;

import java.util.ArrayList;

public final class JsonMapperProvider {

	private static ObjectMapper sJsonMapper = null;
	private static ObjectMapper sSmileMapper = null;
	/**
	 * Subtypes collected before a mapper exists; each getter registers the whole list when it
	 * builds its mapper.
	 */
	private static ArrayList<Class<?>> sRegisteredSubtypes = new ArrayList<Class<?>>();

	/**
	 * There is one deserializer instance per type, and both mappers use it. A class registered
	 * later through registerErrorResponseClass or registerEncryptionKeyClass goes into the same
	 * instance that each mapper holds.
	 */
	private static CustomDeserializer<ErrorResponse> sErrorResponseDeserializer = new CustomDeserializer<ErrorResponse>(
			ErrorResponse.class);
	private static CustomDeserializer<EncryptionKey> sEncryptionKeyDeserializer = new CustomDeserializer<EncryptionKey>(
			EncryptionKey.class);

	private JsonMapperProvider() {
	}

	public static synchronized ObjectMapper getJsonMapper() {
		if (sJsonMapper == null) {
			sJsonMapper = new ObjectMapper();

			sJsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

			sJsonMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

			SimpleModule module = new SimpleModule();
			module.addDeserializer(ErrorResponse.class, sErrorResponseDeserializer);
			module.addDeserializer(EncryptionKey.class, sEncryptionKeyDeserializer);
			sJsonMapper.registerModule(module);

			sJsonMapper.registerSubtypes(sRegisteredSubtypes
					.toArray(new Class<?>[sRegisteredSubtypes.size()]));
		}

		return sJsonMapper;
	}

	public static synchronized ObjectMapper getSmileMapper() {
		if (sSmileMapper == null) {
			SmileFactory sformat = new SmileFactory();

			// These Smile options let repeated field names and repeated string values be written
			// as back-references instead of in full.
			sformat.configure(SmileGenerator.Feature.CHECK_SHARED_NAMES, true);
			sformat.configure(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES, true);

			sSmileMapper = new ObjectMapper(sformat);

			sSmileMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

			sSmileMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);

			SimpleModule module = new SimpleModule();
			module.addDeserializer(ErrorResponse.class, sErrorResponseDeserializer);
			module.addDeserializer(EncryptionKey.class, sEncryptionKeyDeserializer);
			sSmileMapper.registerModule(module);

			sSmileMapper.registerSubtypes(sRegisteredSubtypes
					.toArray(new Class<?>[sRegisteredSubtypes.size()]));
		}

		return sSmileMapper;
	}

	/**
	 * Recorded in the list for mappers built later, and registered directly on each mapper already
	 * built.
	 */
	public static void registerSubtype(Class<?> clazz) {
		sRegisteredSubtypes.add(clazz);
		if (sJsonMapper != null) {
			sJsonMapper.registerSubtypes(clazz);
		}
		if (sSmileMapper != null) {
			sSmileMapper.registerSubtypes(clazz);
		}
	}

	public static void registerErrorResponseClass(String jsonKey,
			Class<? extends ErrorResponse> clazz) {
		sErrorResponseDeserializer.registerCustomClassAttribute(jsonKey, clazz);
	}

	public static void registerEncryptionKeyClass(String jsonKey,
			Class<? extends EncryptionKey> clazz) {
		sEncryptionKeyDeserializer.registerCustomClassAttribute(jsonKey, clazz);
	}
}
