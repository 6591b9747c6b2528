/*
 * Parses the JSON body of a push request into three string sets (topics, terminal types, targets)
 * and a content value. Absent arrays become empty sets and absent content becomes an empty string,
 * so the getters return no null after construction; repeated array entries collapse in the sets.
 */
package com.callavel.push;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class PushMessage {
	private Set<String> topics;

	private Set<String> terminals;

	private Set<String> targets;

	private Object content =  null;

	public static void main(String[] args) {
	}

	public PushMessage(String message) {
		// A body that is not a JSON object makes parsing fail here, which MessageEngine.execute
		// catches and logs.
		JSONObject json = JSONObject.parseObject(message);
		topics = toStringSet(json.getJSONArray("topics"));
		terminals = toStringSet(json.getJSONArray("terminals"));
		targets = toStringSet(json.getJSONArray("targets"));
		// Content keeps its JSON type, so a nested object stays a JSONObject and a number stays a
		// number.
		content = json.get("content");
		if(this.content==null){
			this.content = "";
		}
	}

	private Set<String> toStringSet(JSONArray array) {
		Set<String> result = new HashSet<String>();
		if(array != null) {
			for(int i = 0; i < array.size(); i++) {
				result.add(array.getString(i));
			}
		}
		return result;
	}

	public Set<String> getTopics() {
		return topics;
	}

	public Set<String> getTerminals() {
		return terminals;
	}

	public Set<String> getTargets() {
		return targets;
	}

	public Object getContent() {
		return content;
	}
}
