// Stand-in for Minecraft's ClientWorld (class_638): the world the client is in.
package net.minecraft;

public class class_638 extends class_1937 {
}
