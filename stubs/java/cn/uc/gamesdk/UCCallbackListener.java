// Stand-in for the UC game SDK (cn.uc.gamesdk): the listener its calls answer through.
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
	void callback(int statusCode, T data);
}
