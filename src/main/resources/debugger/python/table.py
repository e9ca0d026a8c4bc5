# The table reader that PythonTableReader runs inside the debugged program.
#
# `_wtfcode_table(value, start, row_count, column_start, column_count)` takes a window of rows and
# columns of a pandas DataFrame or Series, or of a numpy ndarray, and returns it as base64 of a
# JSON object: kind, type, shape, columns, dtypes, index, rows, start, total, columnStart,
# columnTotal, note. Base64 keeps the result a plain ASCII string whatever the cells hold.
import base64
import json
import math
import sys


def _wtfcode_cell(cell):
    # Cells become JSON values: None stays null, numbers and booleans stay numbers and booleans,
    # everything else is shown as text. NaN is null; the infinities are text, since JSON has none.
    if cell is None:
        return None
    item = getattr(cell, "item", None)
    if item is not None and getattr(cell, "shape", None) == ():
        # A numpy scalar: read it as the Python value it holds.
        try:
            cell = item()
        except Exception:
            pass
    if isinstance(cell, bool):
        return cell
    if isinstance(cell, int):
        return cell
    if isinstance(cell, float):
        if math.isnan(cell):
            return None
        if math.isinf(cell):
            return str(cell)
        return cell
    if isinstance(cell, str):
        return cell
    try:
        # pandas' missing values (NaT, NA) read as null.
        if cell != cell:
            return None
    except Exception:
        pass
    return str(cell)


def _wtfcode_window(start, row_count, total):
    start = min(max(int(start), 0), total)
    end = min(start + max(int(row_count), 0), total)
    return start, end


def _wtfcode_table(value, start, row_count, column_start, column_count):
    pd = sys.modules.get("pandas")
    np = sys.modules.get("numpy")
    note = None
    if pd is not None and isinstance(value, pd.DataFrame):
        kind = "dataframe"
        total, column_total = value.shape[0], value.shape[1]
        row_from, row_to = _wtfcode_window(start, row_count, total)
        col_from, col_to = _wtfcode_window(column_start, column_count, column_total)
        window = value.iloc[row_from:row_to, col_from:col_to]
        columns = [str(c) for c in window.columns]
        dtypes = [str(t) for t in window.dtypes]
        index = [str(i) for i in window.index]
        rows = [[_wtfcode_cell(c) for c in row] for row in window.itertuples(index=False, name=None)]
    elif pd is not None and isinstance(value, pd.Series):
        kind = "series"
        total, column_total = value.shape[0], 1
        row_from, row_to = _wtfcode_window(start, row_count, total)
        col_from, col_to = _wtfcode_window(column_start, column_count, column_total)
        window = value.iloc[row_from:row_to]
        shown = col_to > col_from
        columns = [str(value.name) if value.name is not None else "value"] if shown else []
        dtypes = [str(value.dtype)] if shown else []
        index = [str(i) for i in window.index]
        rows = [[_wtfcode_cell(c)] if shown else [] for c in window.tolist()]
    elif np is not None and isinstance(value, np.ndarray):
        kind = "ndarray"
        array = value
        if array.ndim == 0:
            array = array.reshape(1, 1)
        elif array.ndim == 1:
            array = array.reshape(-1, 1)
        elif array.ndim > 2:
            # Each row holds the rest of the dimensions, flattened.
            array = array.reshape(array.shape[0], -1)
            note = "Each row flattens the dimensions after the first (shape %s)." % (tuple(value.shape),)
        total, column_total = array.shape[0], array.shape[1]
        row_from, row_to = _wtfcode_window(start, row_count, total)
        col_from, col_to = _wtfcode_window(column_start, column_count, column_total)
        window = array[row_from:row_to, col_from:col_to]
        columns = ["value"] if value.ndim < 2 and col_to > col_from else [str(j) for j in range(col_from, col_to)]
        dtypes = [str(value.dtype)] * (col_to - col_from)
        index = [str(i) for i in range(row_from, row_to)]
        rows = [[_wtfcode_cell(c) for c in row] for row in window.tolist()]
    else:
        raise TypeError("%s cannot be shown as a table." % type(value).__name__)
    result = {
        "kind": kind,
        "type": type(value).__name__,
        "shape": [int(n) for n in value.shape],
        "columns": columns,
        "dtypes": dtypes,
        "index": index,
        "rows": rows,
        "start": row_from,
        "total": int(total),
        "columnStart": col_from,
        "columnTotal": int(column_total),
        "note": note,
    }
    text = json.dumps(result, allow_nan=False, default=str)
    return base64.b64encode(text.encode("utf-8")).decode("ascii")
