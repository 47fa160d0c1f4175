// Stand-in for RCT API's TrainerModel: a trainer document (name, team, AI, bag) as read from JSON.
package com.gitlab.srcmc.rctapi.api.models;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TrainerModel {
    /** A plain string or a text object with "text" or "translate". */
    public JsonElement name;
    public List<PokemonModel> team = new ArrayList<>();
    public JsonObject ai;
    public List<JsonObject> bag = new ArrayList<>();

    public static class PokemonModel {
        public String species;
        public int level = 1;
        public String gender;
        public boolean shiny;
        public String nature;
        public String ability;
        public List<String> moveset = new ArrayList<>();
        public List<String> aspects = new ArrayList<>();
        public JsonElement heldItem;
    }
}
