package net.pelrevel.cobblenpc.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Marker interface for plain phone text fields. */
@Environment(EnvType.CLIENT)
public interface PhonePlainTextField {}
