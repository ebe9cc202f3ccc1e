// Stand-in for the JPush push SDK's TagAliasCallback (no registry serves the Android push SDK).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
