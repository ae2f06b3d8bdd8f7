package es.gob.torlelor.dniedroid.gui;

import android.app.ProgressDialog;
import android.widget.TextView;

/**
 * Diálogo de progreso con un contenido propio: un layout con un texto de título y
 * otro de descripción. El progreso avanza en saltos fijos; el máximo lo fija quien
 * lo usa con {@link #setMax(int)}.
 */
public final class ProgressDialogUI {

	/** Avance de cada paso. */
	private static final int JUMP_SIZE = 15;

	private final ProgressDialog dialog;
	private final int layout;
	private final int titleId;
	private final int descriptionId;

	private int max = 0;
	private int progress = 0;

	private ProgressDialogUI(final Builder b) {
		this.dialog = b.dialog;
		this.layout = b.layout;
		this.titleId = b.titleId;
		this.descriptionId = b.descriptionId;
	}

	/**
	 * @param pd Diálogo de Android que se usa.
	 * @return Constructor.
	 */
	public static Builder getBuilder(final ProgressDialog pd) {
		return new Builder(pd);
	}

	public ProgressDialog getProgressDialog() {
		return this.dialog;
	}

	public boolean isShowing() {
		return this.dialog.isShowing();
	}

	/** Muestra el diálogo con su contenido. */
	public void show() {
		if (!this.dialog.isShowing()) {
			this.dialog.show();
			if (this.layout != 0) {
				this.dialog.setContentView(this.layout);
			}
		}
	}

	public void setTitle(final String title) {
		final TextView v = this.titleId != 0 ? (TextView) this.dialog.findViewById(this.titleId) : null;
		if (v != null) {
			v.setText(title);
		}
		else {
			this.dialog.setTitle(title);
		}
	}

	public void setMessage(final String message) {
		final TextView v = this.descriptionId != 0 ? (TextView) this.dialog.findViewById(this.descriptionId) : null;
		if (v != null) {
			v.setText(message);
		}
		else if (this.layout == 0) {
			this.dialog.setMessage(message);
		}
	}

	public int getMaxSize() {
		return this.max;
	}

	public int getJumpSize() {
		return JUMP_SIZE;
	}

	public void setMax(final int max) {
		this.max = max;
		this.dialog.setMax(max);
	}

	public void setProgress(final int progress) {
		this.progress = Math.min(progress, this.max);
		this.dialog.setProgress(this.progress);
	}

	/** Avanza un paso, sin pasar del máximo. */
	public void incrementProgress() {
		setProgress(this.progress + JUMP_SIZE);
	}

	/** Constructor de {@link ProgressDialogUI}. */
	public static final class Builder {

		private final ProgressDialog dialog;
		private int layout = 0;
		private int titleId = 0;
		private int descriptionId = 0;

		Builder(final ProgressDialog dialog) {
			this.dialog = dialog;
		}

		/** @param layoutId Layout del contenido del diálogo. */
		public Builder contentLayout(final int layoutId) {
			this.layout = layoutId;
			return this;
		}

		/** @param viewId TextView del título dentro del layout. */
		public Builder title(final int viewId) {
			this.titleId = viewId;
			return this;
		}

		/** @param viewId TextView de la descripción dentro del layout. */
		public Builder description(final int viewId) {
			this.descriptionId = viewId;
			return this;
		}

		public ProgressDialogUI build() {
			return new ProgressDialogUI(this);
		}
	}
}
