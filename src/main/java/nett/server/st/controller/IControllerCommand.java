/*
 * System command contract; SystemController calls validate, then execute only when validate
 * returns true.
 */
package nett.server.st.controller;

import nett.server.st.game.message.IRequest;

public interface IControllerCommand {
	boolean validate(IRequest request) throws Exception;
	Object preProcess(IRequest request) throws Exception;
	void execute(IRequest request) throws Exception;
}
