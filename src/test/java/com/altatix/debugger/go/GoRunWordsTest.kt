package com.altatix.debugger.go

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class GoRunWordsTest {
    private fun run(vararg a: String) = GoRunWords.parseRunArgs(a.toList())
    private fun test(vararg a: String) = GoRunWords.parseTestArgs(a.toList())

    @Test
    fun goRun() {
        assertEquals(GoRunWords(emptyList(), ".", emptyList()), run())
        assertEquals(GoRunWords(emptyList(), ".", emptyList()), run("."))
        // valued flags take the next word; `-x=v` and boolean flags stand alone; `--` is skipped
        assertEquals(GoRunWords(listOf("-tags", "dev", "-race", "-ldflags=-s"), "main.go", listOf("-v", "x")),
            run("-tags", "dev", "-race", "-ldflags=-s", "--", "main.go", "-v", "x"))
        // several files of one folder become that folder; files of two folders are refused
        assertEquals(GoRunWords(emptyList(), "./cmd", listOf("a")), run("./cmd/a.go", "cmd/b.go", "a"))
        assertEquals(GoRunWords(emptyList(), ".", emptyList()), run("a.go", "b.go"))
        assertNull(run("a.go", "cmd/b.go"))
    }

    @Test
    fun goTest() {
        // test flags get the -test. prefix, build flags stay, -json is dropped, `--` passes through
        assertEquals(
            GoRunWords(listOf("-race", "-tags", "it"), "./pkg",
                listOf("-test.run", "TestX", "-test.v", "-test.count=1", "-test.timeout", "5s", "-test.x", "-y")),
            test("-race", "-run", "TestX", "-v", "--count=1", "-json", "-tags", "it", "./pkg",
                "-test.timeout", "5s", "--", "-test.x", "-y"),
        )
        assertEquals(GoRunWords(emptyList(), ".", emptyList()), test())
        assertEquals(GoRunWords(emptyList(), "./p", emptyList()), test("p/a_test.go", "./p/b_test.go"))
        // one package only: patterns, several packages, files of two folders
        assertNull(test("./..."))
        assertNull(test("./a", "./b"))
        assertNull(test("a_test.go", "p/b_test.go"))
    }
}
