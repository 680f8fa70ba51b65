/*
 * Shared state for one evaluation: the stack ConfigRuleExpr pops formula results from, a returned
 * flag, and named values such as the "params" map. pop and getPreDefinedParam cast without
 * checking, so a wrong target type fails at the caller.
 */
package kd.mmc.pdm.business.formula;

import java.util.HashMap;
import java.util.Stack;

public class ExprContext {
	
	private Stack<Object> stack = new Stack<>();	
	private boolean isReturned = false;
	private HashMap<String, Object> preDefinedValues = new HashMap<>();
	
	public boolean isReturned() {
		return isReturned;
	}
	public void setReturned(boolean isReturned) {
		this.isReturned = isReturned;
	}
	public Stack<Object> getStack() {
		return stack;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T pop() {
		return (T) stack.pop();
	}
	public void push(Object p) {
		stack.push(p);
	}
	public void addPreDefinedParam(String key, Object val) {
		preDefinedValues.put(key, val);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getPreDefinedParam(String key) {
		return (T) preDefinedValues.get(key);
	}
}
