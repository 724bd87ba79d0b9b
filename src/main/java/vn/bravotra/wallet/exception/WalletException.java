package vn.bravotra.wallet.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Checked base exception for wallet errors. The cause is held in its own field, so getCause,
 * getMessage and printStackTrace all read that field.
 */
public class WalletException extends Exception {

	/** Cause of this exception */
	protected Throwable cause;

	/** Creates new WalletException with message "A data exception occurred" */
	public WalletException() {

		super("A data exception occurred");
	}

	/** Creates new WalletException with passed message */
	public WalletException(String message) {

		super(message);
	}

	/**
	 * Creates new WalletException with passed message. Stores cause.
	 */
	public WalletException(String message, Throwable cause) {

		super(message);
		this.cause = cause;
	}

	/** @return causing Throwable */
	public Throwable getCause() {

		return cause;
	}

	/** Set cause and return it. */
	public Throwable initCause(Throwable cause) {

		// Unlike Throwable.initCause, this may be called any number of times, replaces the cause
		// each time, and returns the cause rather than this exception.
		this.cause = cause;
		return cause;
	}

	/**
	 * Combine the message with messages from the Throwable stack, if they exist
	 * 
	 * @return the combined message text
	 */
	public String getMessage() {

		// Appends each cause's message after ": ". Example: "save failed" with a cause "timeout"
		// gives "save failed: timeout". A null message anywhere in the chain is skipped.
		String msg = super.getMessage();
		for (Throwable parent = this, child;;) {
			child = parent.getCause();
			if (child == null) {
				break;
			}
			String msg2 = child.getMessage();
			if (msg2 != null) {
				if (msg != null) {
					msg += ": " + msg2;
				} else {
					msg = msg2;
				}
			}
			/*
			 * A WalletException's message already includes its own causes
			 */
			if (child instanceof WalletException) {
				break;
			}
			parent = child;
		}
		return msg;
	}

	/**
	 * Print a stack trace, including any Throwables in the stack
	 */
	public void printStackTrace() {

		super.printStackTrace();
		// Each cause is printed after this trace with a "Caused by: " prefix, stopping after the
		// first WalletException.
		for (Throwable parent = this, child;;) {
			child = parent.getCause();
			if (child == null) {
				break;
			}
			if (child != null) {
				System.err.print("Caused by: ");
				child.printStackTrace();
			}
			/*
			 * A WalletException's stack trace already includes its own causes
			 */
			if (child instanceof WalletException) {
				break;
			}
			parent = child;
		}
	}

	/**
	 * Print a stack trace to the specified PrintStream, including any
	 * Throwables in the stack
	 * 
	 * @param s the stream to print to
	 */
	public void printStackTrace(PrintStream s) {

		super.printStackTrace(s);
		// Same chain walk as printStackTrace(), written to the given stream.
		for (Throwable parent = this, child;;) {
			child = parent.getCause();
			if (child == null) {
				break;
			}
			if (child != null) {
				s.print("Caused by: ");
				child.printStackTrace(s);
			}
			/*
			 * A WalletException's stack trace already includes its own causes
			 */
			if (child instanceof WalletException) {
				break;
			}
			parent = child;
		}
	}

	/**
	 * Print a stack trace to the specified PrintWriter, including any
	 * Throwables in the stack
	 * 
	 * @param w the writer to print to
	 */
	public void printStackTrace(PrintWriter w) {

		super.printStackTrace(w);
		// Same chain walk as printStackTrace(), written to the given writer.
		for (Throwable parent = this, child;;) {
			child = parent.getCause();
			if (child == null) {
				break;
			}
			if (child != null) {
				w.print("Caused by: ");
				child.printStackTrace(w);
			}
			/*
			 * A WalletException's stack trace already includes its own causes
			 */
			if (child instanceof WalletException) {
				break;
			}
			parent = child;
		}
	}
}
