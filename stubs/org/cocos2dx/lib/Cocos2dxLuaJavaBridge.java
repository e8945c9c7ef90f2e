/*
 * Stand-in for the cocos2d-x engine's Lua bridge, which is not part of this project. Instead of
 * calling the Lua function it prints the function id and the value, as the Lua side receives them.
 */
package org.cocos2dx.lib;

public class Cocos2dxLuaJavaBridge {
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        System.out.println(luaFunctionId + " " + value);
        // Always 0 here, where the engine's native call returns the Lua function's result.
        return 0;
    }
}
