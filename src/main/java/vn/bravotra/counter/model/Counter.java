package vn.bravotra.counter.model;

import java.io.Serializable;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A named sequence, stored in Counters. CounterDAOMongo increments sequence and hands out the
 * value it had before, so a new counter starts at 1.
 */
@Document(collection = "Counters")
@TypeAlias("counter")
public class Counter implements Serializable {

	@Id
	private String id;

	@Indexed
	private String name;

	private long sequence = 1;

	public Counter() {
	}

	public Counter(String name) {
		this.name = name;
	}

	public long getSequence() {
		return sequence;
	}
}
