/*
 * Maps each script language to a lowercase name; fromName matches it ignoring case, so "LUA" gives
 * Lua, and it returns null when nothing matches.
 */
package app.script;

/**
 * 脚本语言
 *
 */
public enum ScriptLanguage {
	Lua("lua");
	
	private String name = null;
	
	private ScriptLanguage(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	/**
	 * 从脚本描述语言名字来获取到脚本语言
	 * @param name	脚本语言描述名字
	 * @return			脚本语言，没有匹配时为null
	 */
	public static ScriptLanguage fromName(String name){
		for (ScriptLanguage language : values()) {
			if(language.getName().equalsIgnoreCase(name)){
				return language;
			}
		}
		return null;
	}
}
